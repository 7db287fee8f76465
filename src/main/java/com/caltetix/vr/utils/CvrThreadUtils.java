/*
 * Two small threading helpers: a sleep that skips non-positive durations and swallows
 * interruption, and a fire-and-forget thread start.
 */
package com.caltetix.vr.utils;

/**
 * 描述：多线程用到的基本工具类
 *
 */

public class CvrThreadUtils {
    /**
     * 线程睡眠
     * @param millisecond 毫秒次数
     */
    public static void sleep(long millisecond){
        try {
            if(millisecond>0){
                Thread.sleep(millisecond);
            }
        } catch (InterruptedException e) {
            //nothing to do
        }
    }

    /**
     * 新建runnable并且执行
     */
    public static void bgRunning(Runnable runnable) {
        new Thread(runnable).start();
    }
}

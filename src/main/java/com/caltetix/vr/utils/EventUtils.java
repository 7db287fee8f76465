package com.caltetix.vr.utils;

import java.util.concurrent.TimeoutException;

/**
 * 描述：提供基本wait-notify 基本的事件同步机制
 *
 */
public final class EventUtils {

    private EventUtils() {
        // Static helpers only; even reflection cannot create an instance.
        throw new UnsupportedOperationException("Do not need instantiate!");
    }

    /**
     * 唤醒事件
     *
     * @param eventObj 事件
     */
    public static void notifyEvent(Object eventObj) {
        // Wakes every thread waiting on the same object; a notify with no waiter is not
        // remembered.
        synchronized (eventObj) {
            eventObj.notifyAll();
        }
    }

    /**
     * 等待事件发生
     *
     * @param eventObj 事件
     * @param waitTimeMs 等待时间
     * @throws InterruptedException 中断异常
     * @throws TimeoutException 事件超时异常
     */
    public static void waitEvent(Object eventObj, long waitTimeMs)
            throws InterruptedException, TimeoutException {
        synchronized (eventObj) {
            long startTime = System.currentTimeMillis();
            eventObj.wait(waitTimeMs);

            // Timeout is judged by elapsed time alone; any return before waitTimeMs counts as the
            // event.
            if (System.currentTimeMillis() - startTime >= waitTimeMs) {
                throw new TimeoutException("wait time timeout.");
            }
        }
    }
}

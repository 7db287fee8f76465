/*
 * Byte-pattern checks on encoded frames. One method measures a fixed leading marker plus the
 * length stored after it. The others find a seven-byte marker at the start of a slice and use it
 * to size a trailing block. The length methods return 0 when no marker matches.
 */
package com.caltetix.vr.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 特殊帧工具类，判断特殊字头，尾部是否存在，取出其长度用做校验解码
 */

public class CvrSpecialFrameUtils {

    /**
     * 判断特殊尾部是否存在
     *
     * @param frame 特殊帧
     * @return 返回是否是特殊帧尾部
     */
    public static boolean isHasSpecialTail(byte[] frame){
        // Reads indices 0 to 6, so the frame needs at least seven bytes; checkSpecialTailLen
        // passes 17- and 16-byte slices.
        if (frame[0] == 0x00 && frame[1] == 0x00 && frame[2] == 0x01 && frame[3] == 0x1E && frame[4] == 0x48
                && frame[5] == 0x53 && frame[6] == 0x50){
            return true;
        }
        return false;
    }

    /**
     * 返回特殊字头占有长度
     *
     * 特殊字头: 0x00 0x00 0x00 0x01 0x1A 0x56 0x52 X 0x48，其后4字节(小端)为长度
     *
     * @param frame 特殊帧
     * @return 返回特殊字头占用的字节数
     */
    public static int checkSpecialHeaderLen(byte[] frame) {
        // frame[7] is not compared, so any value there is accepted.
        if (frame[0] == 0x00 && frame[1] == 0x00 && frame[2] == 0x00 && frame[3] == 0x01 && frame[4] == 0x1A
                && frame[5] == 0x56 && frame[6] == 0x52 && frame[8] == 0x48) {
            ByteBuffer bt = ByteBuffer.allocate(4);
            bt.order(ByteOrder.LITTLE_ENDIAN);
            // Bytes 9 to 12 are read little-endian and added to 9. For example, bytes 10 00 00 00
            // give 9 + 16 = 25.
            bt.put(frame, 9, 4);
            int h265Heaherlen = bt.getInt(0);
            return 9 + h265Heaherlen;
        }
        return 0;
    }

    /**
     * 返回特殊尾部占有长度(17或者18)
     * @param frame 特殊帧
     * @param frameLen 帧长度
     * @return 返回特殊尾部占有长度
     */
    public static int checkSpecialTailLen(byte[] frame ,int frameLen) {
        // A frameLen below 18 returns 0, which also keeps the copies below within the first
        // frameLen bytes.
        if (frame == null || frameLen < 18){
            return 0;
        }

        byte[] spsTailFinal = new byte[4];
        System.arraycopy(frame, frameLen - 4, spsTailFinal, 0, 4);
        // Only frames ending in 00 00 01 00 are checked further. The marker at frameLen-17 is
        // tried before the one at frameLen-16 and yields 18 rather than 17, so each count includes
        // one byte before the marker.
        if (spsTailFinal[0] == 0x00 && spsTailFinal[1] == 0x00 && spsTailFinal[2] == 0x01 && spsTailFinal[3] == 0x00) {
            byte[] spsTail = new byte[17];
            System.arraycopy(frame, frameLen - spsTail.length, spsTail, 0, spsTail.length);

            byte[] spsTail2 = new byte[16];
            System.arraycopy(frame, frameLen - spsTail2.length, spsTail2, 0, spsTail2.length);

            if (isHasSpecialTail(spsTail)){
                return 18;
            } else if (isHasSpecialTail(spsTail2)){
                return 17;
            }
        }
        return 0;
    }
}

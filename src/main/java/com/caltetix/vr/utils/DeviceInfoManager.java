/*
 * Both readings are taken on demand. getTotalCpuRate blocks its caller for about 100 ms between
 * two samples of /proc/stat, and each failure comes back as a sentinel value instead of an
 * exception.
 */
package com.caltetix.vr.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Battery level and CPU usage of the device, for the statistics upload.
 */
public class DeviceInfoManager {

    /**
     * Battery level in percent from the sticky battery-changed broadcast, -1 when there is none.
     */
    public static float getBatteryLevel(Context context) {
        // A null receiver only reads the last sticky broadcast and registers nothing.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        // Example: level 45 with scale 50 gives 45 * 100 / 50 = 90.0.
        return level * 100f / scale;
    }

    /**
     * Total CPU usage in percent between two reads of /proc/stat, 0 when it cannot be read.
     */
    public static float getTotalCpuRate() {
        long[] first = readCpuTimes();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long[] second = readCpuTimes();
        // A missing sample, or a total that did not grow, returns 0 and avoids dividing by zero.
        if (first == null || second == null || second[0] <= first[0]) {
            return 0;
        }
        long total = second[0] - first[0];
        long idle = second[1] - first[1];
        // Example: total grew by 200 and idle by 150, so (200 - 150) * 100 / 200 = 25.0.
        return (total - idle) * 100f / total;
    }

    /** {total, idle} jiffies of the first line of /proc/stat. */
    private static long[] readCpuTimes() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // The first line reads "cpu" followed by counters. Field 0 is the label, so the sum
            // starts at field 1, and field 4 is the idle counter.
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            return new long[]{total, Long.parseLong(fields[4])};
        } catch (Exception e) {
            return null;
        }
    }
}

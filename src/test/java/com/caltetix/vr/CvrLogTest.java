/*
 * Checks that CvrLog drops debug messages until the level is lowered to DEBUG, and that saving the
 * local log file removes the oldest timestamped log. Messages reach ShadowLog under a tag built
 * from "v", the version and the caller's tag. The save writes a new log file asynchronously, so
 * the test polls the external cache directory until that file exists and has content. release runs
 * in finally whatever the outcome.
 */
package com.caltetix.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CvrLogTest {
    @Test
    public void levelsAndLogFileRotation() throws Exception {
        // Expected to be dropped at the starting level, which is why "kept" is the first entry
        // read for the tag below.
        CvrLog.d("T", "dropped");
        CvrLog.SetLevel(CvrLog.DEBUG);
        CvrLog.d("T", "kept");
        // Restores INFO so the lowered level does not carry over into later tests through the
        // static logger.
        CvrLog.SetLevel(CvrLog.INFO);
        assertEquals("kept", ShadowLog.getLogsForTag("v" + CvrFinalDefine.VERSION + "-T").get(0).msg);

        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getExternalCacheDir();
        // Four old logs created in shuffled order; after the save only the oldest, 20200101000001,
        // should be gone, leaving the three sorted names asserted below.
        for (String stamp : new String[]{"20200101000003", "20200101000001", "20200101000004", "20200101000002"}) {
            assertTrue(new File(dir, stamp + "_log.txt").createNewFile());
        }
        CvrLog.saveLocaltionFile(context);
        try {
            long deadline = System.currentTimeMillis() + 5000;
            File[] logs;
            // The new log's name does not start with "2020"; the loop also waits until it has
            // content, and fails once the 5 s deadline passes.
            while ((logs = dir.listFiles((d, name) -> name.endsWith("_log.txt") && !name.startsWith("2020"))).length == 0
                    || logs[0].length() == 0) {
                assertTrue(System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
            String[] left = dir.list((d, name) -> name.startsWith("2020"));
            Arrays.sort(left);
            assertArrayEquals(new String[]{"20200101000002_log.txt", "20200101000003_log.txt", "20200101000004_log.txt"}, left);
            assertTrue(new String(Files.readAllBytes(logs[0].toPath())).startsWith("--------- beginning of main"));
        } finally {
            CvrLog.release();
        }
    }
}

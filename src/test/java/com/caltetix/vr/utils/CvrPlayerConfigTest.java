/*
 * Writes cvr-config.txt into a fresh folder and loads it with CvrPlayerConfig.loading, then checks
 * the static fields. The fields are not reset between loads, so each load starts from what the
 * previous one left. This shows older keys filling in for newer ones and a bad number ending the
 * read.
 */
package com.caltetix.vr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CvrPlayerConfigTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    void load(String text) throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "cvr-config.txt").toPath(), text.getBytes("UTF-8"));
        CvrPlayerConfig.loading(dir.getPath());
    }

    @Test
    public void loadingFallsBackToOlderKeysAndKeepsValuesReadBeforeABadNumber() throws Exception {
        // With no StartMode, StartModel picks the mode. With no Url or adapt_platform, the Tls
        // value fills both.
        load("StartModel=0\nTls=127.0.0.1:23030:1\n");
        assertEquals(CvrPlayerConfig.START_Mode_IP, CvrPlayerConfig.startMode);
        assertEquals("127.0.0.1:23030:1", CvrPlayerConfig.url);
        assertEquals("127.0.0.1:23030:1", CvrPlayerConfig.adapt_platform);

        // StartMode wins over StartModel, Url over Tls, and an explicit adapt_platform over Tls.
        load("StartMode=2\nStartModel=0\nUrl=u1\nTls=t1\nadapt_platform=a1\nAppId=id1\nStatisticsUpLoad=1\nDeviceTypeCode=7\n");
        assertEquals(CvrPlayerConfig.START_Mode_TLS, CvrPlayerConfig.startMode);
        assertEquals("u1", CvrPlayerConfig.url);
        assertEquals("a1", CvrPlayerConfig.adapt_platform);

        // Url and AppId come before the non-numeric LogOutLevel and are kept. StatisticsUpLoad and
        // DeviceTypeCode come after it and keep the previous load's 1 and 7.
        load("StartMode=1\nUrl=u2\nAppId=id2\nLogOutLevel=four\nStatisticsUpLoad=0\nDeviceTypeCode=9\n");
        assertEquals("u2", CvrPlayerConfig.url);
        assertEquals("id2", CvrPlayerConfig.appId);
        assertEquals(1, CvrPlayerConfig.statisticsUpLoad);
        assertEquals(7, CvrPlayerConfig.deviceTypeCode);
        // printString writes each value on its own line as " name value".
        assertTrue(CvrPlayerConfig.printString().contains(" url u2\n"));
    }
}

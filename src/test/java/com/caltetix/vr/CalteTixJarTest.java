/*
 * Exercises CalteTixJar against Robolectric shadows. Results are checked through return values,
 * started intents, the content resolver, and ShadowLog messages under CalteTixJar.Tag, "Unity" and
 * "VRCyberInfoService". Work that finishes on other threads is awaited by polling, with a
 * 10-second limit.
 */
package com.caltetix.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalteTixJarTest {
    private final CalteTixJar jar = new CalteTixJar();
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The message must match a whole log entry, not a prefix.
     */
    private static void await(String tag, String message) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!logs(tag).contains(message)) {
            assertTrue("no " + tag + " " + message, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static int installOutcome(CalteTixJar jar) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Progress values 0 and 3 are treated as not finished. The tests expect 1 after a good
        // install and 2 after a bad one. On timeout the current value is returned as it stands.
        while ((jar.pmInstallProgress() == 0 || jar.pmInstallProgress() == 3) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return jar.pmInstallProgress();
    }

    @Test
    public void helpers() throws Exception {
        assertEquals("0", jar.getVersionCode(app));
        // With no proxy configured the host reads as null and the port as -1. The next case takes
        // both from the http.proxyHost and http.proxyPort system properties.
        assertEquals("null:-1", jar.wifiProxy(app));
        System.setProperty("http.proxyHost", "10.1.2.3");
        System.setProperty("http.proxyPort", "8080");
        try {
            assertEquals("10.1.2.3:8080", jar.wifiProxy(app));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // Space becomes "+", "&" and "=" become %26 and %3D, and the CJK character becomes its
        // three UTF-8 bytes. An unknown charset yields null.
        assertEquals("a+b%26c%3D%E4%B8%AD", jar.UrlEncode("a b&c=中", "UTF-8"));
        assertNull(jar.UrlEncode("a", "no-such-charset"));
        // Both null and empty input decode to an empty string, never null.
        assertEquals("", CalteTixJar.toURLDecoded(null, "UTF-8"));
        assertEquals("", CalteTixJar.toURLDecoded("", "UTF-8"));
        assertEquals("a b&c=中", CalteTixJar.toURLDecoded("a+b%26c%3D%E4%B8%AD", "UTF-8"));

        PackageInfo signed = new PackageInfo();
        signed.packageName = "com.example.signed";
        signed.signatures = new Signature[] {new Signature(new byte[] {0x30, (byte) 0x82, 0x01, (byte) 0xff, 0x00, 0x7f})};
        shadowOf(app.getPackageManager()).installPackage(signed);
        // Only this fixed signature string is expected for the installed package. An empty or
        // unknown package name gives null.
        assertEquals("24d9e93573f2036f495ea0ebdb3c9942", jar.getAppSignature(app, "com.example.signed"));
        assertNull(jar.getAppSignature(app, ""));
        assertNull(jar.getAppSignature(app, "com.example.unknown"));

        assertEquals(35, jar.getAndroidSDKVersion());
        ShadowBuild.setDevice("pico");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setModel("G2 4K");
        ShadowBuild.setProduct("vr");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "PA7910");
        // The fields are joined in a fixed order with "&", and values are not escaped; the space
        // in the model stays.
        assertEquals("Device=pico&Hardware=qcom&Model=G2 4K&Product=vr", jar.getAndroidDevInfo());
        assertEquals("PA7910", jar.getDeviceSN());

        // With no connection info set, the result is an empty string.
        assertEquals("", jar.getWifiInfo());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setRssi(-40);
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setMacAddress("02:aa:bb:cc:dd:ee");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("10.0.0.200"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // The leading field is 4 for an RSSI of -40. The labels use full-width colons, the SSID
        // keeps its quotes, and the BSSID is not included.
        assertEquals("4|ip：10.0.0.200|mac：02:aa:bb:cc:dd:ee|wifiName：\"home\"", jar.getWifiInfo());

        File ini = new File("jar-test.ini");
        Files.write(ini.toPath(), "[net]\nhost=10.0.0.1\nport = 80\n".getBytes());
        // The section header is ignored, and spaces around "=" are trimmed. A missing key or a
        // missing file gives null.
        assertEquals("80", jar.readNoSectionFromIni(ini.getPath(), "port"));
        assertNull(jar.readNoSectionFromIni(ini.getPath(), "user"));
        assertNull(jar.readNoSectionFromIni("no-such.ini", "port"));

        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app, "com.caltetix.vr.castscreen.HWRouteService");
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(service));
        // Services are matched by full class name only, so the short name is not found.
        assertEquals(1, jar.isServiceRunning("com.caltetix.vr.castscreen.HWRouteService", app));
        assertEquals(0, jar.isServiceRunning("HWRouteService", app));
    }

    private void assertInstallIntent(Intent intent, String authority, File apk) throws IOException {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The URI is the authority, then "/root", then the file's absolute path.
        assertEquals(Uri.parse("content://" + authority + "/root" + apk.getPath()), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI back proves the provider serves the real file, not just a well-formed
        // intent.
        try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) { // as the installer opens it
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void installsThroughFileProviderAndPm() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The path is made canonical so that it matches the path the URI carries.
        File apk = new File("../android/resources.ap_").getCanonicalFile();
        assertEquals(1, jar.installApk(activity, apk.getPath()));
        assertInstallIntent(shadowOf(activity).getNextStartedActivity(), "com.sbyvr.portal.fileprovider", apk);
        assertEquals(1, jar.installApk2(activity, apk.getPath()));
        // installApk2 uses a second authority, which FileProvider2 serves.
        assertInstallIntent(shadowOf(activity).getNextStartedActivity(), "com.pvr.filemanager.fileprovider", apk);

        jar.unInstall(activity, "com.caltetix.vr");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals(Uri.parse("package:com.caltetix.vr"), intent.getData());
        // The uninstall intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // pmInstall returns false at once for a missing file. Otherwise it returns true and the
        // outcome arrives later through pmInstallProgress.
        assertFalse(jar.pmInstall(activity, "no-such.apk"));
        assertTrue(jar.pmInstall(activity, apk.getPath()));
        assertEquals(1, installOutcome(jar));
        File notApk = new File("not-an.apk");
        Files.write(notApk.toPath(), "text".getBytes());
        // A fresh instance is used because the first one already reports 1, which would end
        // installOutcome's wait at once.
        CalteTixJar second = new CalteTixJar();
        assertTrue(second.pmInstall(activity, notApk.getPath()));
        assertEquals(2, installOutcome(second));

        jar.pmUnInstall(activity, "com.caltetix.vr");
        await(CalteTixJar.Tag, "pmUnInstall over ");
        // The first uninstall is expected to log "over" and the second one "failed".
        jar.pmUnInstall(activity, "com.caltetix.vr");
        await(CalteTixJar.Tag, "pmUnInstall failed ");
    }

    @Test
    public void sdkInitReachesUnity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The local server answers /config with a single "gds=" line.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 25010), 0);
        server.createContext("/config", exchange -> {
            byte[] body = "gds=http://127.0.0.1:25010/gds".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // init returns 0 before the configuration is fetched; the outcome comes later as a
            // Unity message.
            assertEquals(0, jar.init(activity, "http://127.0.0.1:25010/config", 1, "tenant1"));
            await("Unity", "cvrMsgNotify.initConfigServiceResult(0)");
        } finally {
            server.stop(0);
        }
        // Nothing listens on 25011, so init still returns 0 and the failure code 20029031 arrives
        // later.
        assertEquals(0, jar.init(activity, "http://127.0.0.1:25011/config", 1, "tenant1"));
        await("Unity", "cvrMsgNotify.initConfigServiceResult(20029031)");
    }

    @Test
    public void queueApplyQueryCancelReachUnity() {
        assertEquals(0, jar.applyQueue("queueGame", "u1", 1, "k1:v1;k2:v2"));
        assertEquals(0, jar.applyQueue("queueGame", "u2", 2, null));
        List<String> applied = logs("Unity");
        // The queue code is taken as the text between "queueCode=" and the next "&" of each
        // applied message.
        String first = applied.get(0).replaceAll(".*queueCode=([^&]*)&.*", "$1");
        String second = applied.get(1).replaceAll(".*queueCode=([^&]*)&.*", "$1");
        assertEquals(0, jar.queryQueue(second));
        assertEquals(0, jar.cancelQueue(first));
        assertEquals(0, jar.queryQueue(second));
        assertEquals(0, jar.queryQueue(first));
        // The expected sequence: two joins get places 1 and 2, and a query repeats place 2. The
        // cancel reports place 0, the remaining entry moves up to place 1, and a query for the
        // cancelled code returns status 1 with no place.
        assertEquals(List.of(
                "cvrMsgNotify.queueResult(0;queueCode=" + first + "&place=1)",
                "cvrMsgNotify.queueResult(0;queueCode=" + second + "&place=2)",
                "cvrMsgNotify.queueResult(0;queueCode=" + second + "&place=2)",
                "cvrMsgNotify.queueResult(0;queueCode=" + first + "&place=0)",
                "cvrMsgNotify.queueResult(0;queueCode=" + second + "&place=1)",
                "cvrMsgNotify.queueResult(1;queueCode=" + first + ")"), logs("Unity"));
    }

    @Test
    public void extParamsParsed() {
        // Pairs are split on ";" and then ":". "noColon" is skipped, "a:2:x" keeps 2, and the
        // later b:3 replaces b:1 while b keeps its first position. A null input leaves the map as
        // it was and still returns 0.
        assertEquals(0, jar.cyberInfoService_addExtParam("b:1;noColon;a:2:x;b:3"));
        assertEquals(0, jar.cyberInfoService_addExtParam(null));
        assertEquals(List.of("addExtParam {b=3, a=2} -> {b=3, a=2}", "addExtParam null -> {b=3, a=2}"),
                logs("VRCyberInfoService"));
    }
}

/*
 * Runs AdaptivePlatformRequest against a local AdaptPlatformServer on port 25020, which is fed
 * from a temporary commands file. Results are read from ShadowLog messages logged under the
 * "Unity" tag in the form cvrMsgNotify.method(argument). Each test starts the server fresh.
 * Teardown stops the request, waits until no thread runs code of that class, and only then closes
 * the server, so a late request never meets a closed port.
 */
package com.caltetix.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.AdaptPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AdaptivePlatformRequestTest {
    private static final String URL = "http://127.0.0.1:25020";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File commands;
    private AdaptPlatformServer server;
    private final AdaptivePlatformRequest request = new AdaptivePlatformRequest();

    @Before
    public void startPlatform() throws Exception {
        commands = tmp.newFile("commands");
        server = new AdaptPlatformServer(25020, 1, commands).start();
    }

    @After
    public void stopAll() throws Exception {
        request.stopAdaptPlatform();
        awaitRequestThreadsEnd();
        server.close();
    }

    private static List<String> unity(String method) {
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("cvrMsgNotify." + method + "(")) {
                // The 14 skipped characters are "cvrMsgNotify." plus "(", and the final ")" is
                // cut. For example, "cvrMsgNotify.CSInitResult(0)" yields "0".
                texts.add(item.msg.substring(method.length() + 14, item.msg.length() - 1));
            }
        }
        return texts;
    }

    private static List<String> awaitUnity(String method, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (unity(method).size() < count) {
            // The wait fails after 10 seconds without the expected number of messages.
            assertTrue("no " + method, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return unity(method);
    }

    private static void awaitLog(String start) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith(start))) {
            assertTrue("no " + start, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static boolean requestThreadAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Stripping from "$" on maps inner and anonymous classes such as
                // AdaptivePlatformRequest$1 to the outer name, so their threads count too.
                if (frame.getClassName().replaceAll("\\$.*", "").equals(AdaptivePlatformRequest.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void awaitRequestThreadsEnd() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (requestThreadAlive()) {
            assertTrue("AdaptivePlatformRequest still running", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void commandReachesUnityWithEnterUrl() throws Exception {
        // The command line written below begins with this same serial.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "PA7910");
        Files.write(commands.toPath(), ("PA7910 {\"appID\":\"app1\",\"userID\":\"u1\",\"startExtParam\":\"\","
                + "\"resolution\":\"1920x1080\",\"frameRate\":\"72\",\"cyberZoneCode\":\"z1\","
                + "\"calteTixEnterUrl\":\"http://127.0.0.1/enter\"}\n").getBytes());
        request.sendRequest(URL, new AdaptPlatformCallBack());
        // The init result must be a six-digit number with no leading zero.
        assertTrue(awaitUnity("CSAdaptPlatformInitResult", 1).get(0).matches("[1-9][0-9]{5}"));
        JSONObject command = new JSONObject(awaitUnity("CSAdaptPlatformMessageCallBack", 1).get(0));
        assertEquals("app1", command.getString("appID"));
        // The expected enter URL appends StartAppID, UserID, Resolution, FrameRate and
        // CyberZoneCode from the command, each followed by "&", trailing one included. The empty
        // startExtParam adds nothing.
        assertEquals("http://127.0.0.1/enter?StartAppID=app1&UserID=u1&Resolution=1920x1080&FrameRate=72&CyberZoneCode=z1&",
                command.getString("calteTixEnterUrl"));
    }

    private static long registerFrames() {
        // Counts "register" frames of exactly AdaptivePlatformRequest, not of its inner classes,
        // across all live threads.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).filter(f -> f.getMethodName()
                .equals("register") && f.getClassName().equals(AdaptivePlatformRequest.class.getName())).count();
    }

    @Test
    public void registersAgainOnOtherStatusUntilStopped() throws Exception {
        request.sendRequest(URL, new CastScreenCallBack());
        // Three "0" results mean the request registered again after each status it got.
        assertEquals(List.of("0", "0", "0"), awaitUnity("CSInitResult", 3).subList(0, 3));
        // At most one register frame across threads shows repeated registrations do not pile up as
        // nested calls or extra threads.
        assertTrue("register nests in the heartbeat", registerFrames() <= 1);
        assertEquals(0, unity("CSMessageCallBack").size());
        request.stopAdaptPlatform();
        awaitRequestThreadsEnd();
    }

    @Test
    public void registrationWithoutIntervalIsRetried() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        // Every post answers retCode 0 with no interval. The test expects such a reply to count as
        // a failed registration: posts keep coming and no init result is reported.
        AdaptivePlatformRequest noInterval = new AdaptivePlatformRequest() {
            @Override
            public JSONObject urlRequestPost(String requestUrl, JSONObject requestParamObj) {
                posts.incrementAndGet();
                return new JSONObject(Map.of("retCode", "0"));
            }
        };
        noInterval.sendRequest(URL, new CastScreenCallBack());
        try {
            long deadline = System.currentTimeMillis() + 10000;
            while (posts.get() < 3) {
                assertTrue("no retry", System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
            assertEquals(0, unity("CSInitResult").size());
        } finally {
            // Stopping in finally ends the retry loop even when an assertion above fails.
            noInterval.stopAdaptPlatform();
        }
    }

    @Test
    public void stopEndsRegistrationRetries() throws Exception {
        request.sendRequest(URL, new CastScreenCallBack()); // stopped before the worker registers
        request.stopAdaptPlatform();
        // The "registUrl:" log shows the worker started even though stop came first; it must then
        // end without reporting an init result.
        awaitLog("registUrl:");
        awaitRequestThreadsEnd();
        assertEquals(0, unity("CSInitResult").size());
        request.sendRequest("http://127.0.0.1:25021", new CastScreenCallBack());
        // Stopped while it retries: nothing listens there.
        awaitLog("requestResposeObj null repeat request");
        request.stopAdaptPlatform();
        awaitRequestThreadsEnd();
        assertEquals(0, unity("CSInitResult").size());
    }
}

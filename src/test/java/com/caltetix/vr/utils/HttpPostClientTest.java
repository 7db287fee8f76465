package com.caltetix.vr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class HttpPostClientTest {
    @Test
    public void nonOkAnswers() throws Exception {
        UploadServer server = new UploadServer(27620).start();
        try {
            String base = "http://127.0.0.1:27620";
            assertEquals("OK", HttpPostClient.postSSLJson(base + "/runtimeInfo", "{}", true));
            // 404, and no server at all: the SSL path gives "", the plain path null.
            assertEquals("", HttpPostClient.postSSLJson(base + "/unknown", "{}"));
            assertNull(HttpPostClient.postSSLJson(base + "/unknown", "{}", true));
            assertEquals("", HttpPostClient.postSSLJson("http://127.0.0.1:27621/runtimeInfo", "{}"));
            assertNull(HttpPostClient.postJson("http://127.0.0.1:27621/runtimeInfo", "{}"));
        } finally {
            server.close();
        }
    }
}

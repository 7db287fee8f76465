/*
 * Posts to an UploadServer on port 27620, and to port 27621 where no server is started. It checks
 * what the postSSLJson overloads and postJson return for a 200, a 404 and a refused connection.
 * Then it checks the multipart body that postSSL sent, as the server recorded it.
 */
package com.caltetix.vr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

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
            // Video test data: one multipart field, closed by the boundary.
            assertEquals("OK", HttpPostClient.postSSL(base + "/runtimeInfo", Map.of("videoTestData", "fps=60"), false));
            // The body opens with this boundary line, then the Content-Disposition header and a
            // blank line, then the value, and it ends with the boundary followed by "--". The
            // server records each upload as its path, a space and its body.
            String boundary = "------WebKitFormBoundary7MA4YWxkTrZu0gW";
            assertEquals("/runtimeInfo " + boundary + "\r\nContent-Disposition: form-data; name=\"videoTestData\"\r\n\r\n"
                    + "fps=60\r\n" + boundary + "--\r\n", server.uploads.get(1));
        } finally {
            server.close();
        }
    }
}

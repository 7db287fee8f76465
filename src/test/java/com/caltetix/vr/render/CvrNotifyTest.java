/*
 * Sends SDK codes through CvrNotify's hint, sync, clear and dialog methods and checks the JSON
 * strings the static listener receives. Both callbacks append to one list, so the order across app
 * and system statuses is checked as well. Calls that produce nothing show up only as gaps in the
 * expected list.
 */
package com.caltetix.vr.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CvrNotifyTest {
    @Test
    public void mapsSdkCodesToStatusJson() {
        List<String> got = new ArrayList<>();
        CvrNotify.SetMsgNotifyListenner(new CVRMsgNotify() {
            public void appStatusCallback(String json) {
                got.add(json);
            }

            public void systemStatusCallback(String json) {
                got.add(json);
            }

            public void simpleShowDialog(String title) {
            }
        });
        CvrNotify notify = new CvrNotify();
        // 0x10000003 gives appStarting, 0x10000005 gives appExitDone and 0x10000001 gives
        // appStartDone. The clearScreen that follows gives another appExitDone.
        notify.normalHint(0x10000003, 0, "", 0, "");
        notify.normalHint(0x10000005, 0, "", 0, "");
        notify.normalHint(0x10000001, 0, "", 0, "");
        notify.clearScreen();
        // Neither StatusSync call adds an entry.
        notify.StatusSync(2, "");
        notify.StatusSync(2, "url");
        notify.exceptionHint(0x10000019, 0, "down", "e1");
        notify.exceptionHint(0x10702001, 0x1002, "up", "e2");
        // Code 0x10702001 is reported as networkExceptionRestore only with sub-code 0x1002; with
        // 0x1003 nothing is sent.
        notify.exceptionHint(0x10702001, 0x1003, "x", "e3");
        // An unmapped code is still sent, with an empty systemStatus.
        notify.exceptionHint(0x10000020, 0, "other", "e4");
        notify.alertDialog(0x10000023, 0, "full", "e5");
        notify.alertDialog(0x10000024, 0, "bad", "e6");
        // Clears the static listener so later tests do not add to this list.
        CvrNotify.SetMsgNotifyListenner(null);
        String app = "{\"appStatus\":\"%s\",\"retData\":{\"appRetCode\":\"0\"}}";
        String sys = "{\"systemStatus\":\"%s\",\"statusDescription\":\"%s\",\"systemRetData\":{\"errCode\":\"%s\"}}";
        assertEquals(List.of(String.format(app, "appStarting"), String.format(app, "appExitDone"),
                String.format(app, "appStartDone"), String.format(app, "appExitDone"),
                String.format(sys, "networkException", "down", "e1"), String.format(sys, "networkExceptionRestore", "up", "e2"),
                String.format(sys, "", "other", "e4"), String.format(sys, "resourceOverLoad", "full", "e5"),
                String.format(sys, "systemException", "bad", "e6")), got);
    }
}

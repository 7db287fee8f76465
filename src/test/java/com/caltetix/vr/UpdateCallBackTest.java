/*
 * Checks that UpdateCallBack relays install, popup and progress calls as messages under one log
 * tag, in call order. UpdateResult logs only installResult: its popUpdateWin and updateProgress
 * return 0 and add nothing, as the exact list comparison shows.
 */
package com.caltetix.vr;

import static org.junit.Assert.assertEquals;

import com.caltetix.vr.client.plugin.update.wrapper.IUpdateResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateCallBackTest {
    @Test
    public void updateRelaysReachUnity() {
        UpdateCallBack callBack = new UpdateCallBack();
        callBack.installResult(1);
        callBack.popUpdateWin(0);
        callBack.updateProgress(55);
        IUpdateResult result = new UpdateResult();
        result.installResult(2);
        assertEquals(0, result.popUpdateWin(1));
        assertEquals(0, result.updateProgress(80));
        List<String> unity = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            unity.add(item.msg);
        }
        // Equality with the whole list also proves that no other message was logged under the tag.
        assertEquals(List.of("cvrMsgNotify.installResult(1)", "cvrMsgNotify.popUpdateWin(0)",
                "cvrMsgNotify.updateProgress(55)", "cvrMsgNotify.installResult(2)"), unity);
    }
}

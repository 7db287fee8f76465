package com.caltetix.vr;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalteTixVRActivityTest {
    @Test
    public void startsAndStops() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("login_info", "user1");
        ActivityController<CalteTixVRActivity> controller = Robolectric.buildActivity(CalteTixVRActivity.class, intent).setup();
        assertEquals("user1", controller.get().getLogin_info());
        controller.pause().stop().destroy();
    }
}

/*
 * Shadows SystemClock so that its sleep advances Robolectric's paused clock and also blocks the
 * calling thread for the same real time.
 */
package com.caltetix.vr;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep only moves its simulated clock. Code that paces its threads with
 * it (the ASM proxy's request retries and close, audio sync) needs real time to pass as on a device,
 * so the sleep here does both.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowRealSleepSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        // The simulated clock moves first, so work scheduled within millis on that clock becomes
        // due.
        ShadowPausedSystemClock.sleep(millis);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the real sleep early; the flag is set again so the caller's loop
            // can still see it.
            Thread.currentThread().interrupt();
        }
    }
}

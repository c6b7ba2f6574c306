/*
 * Robolectric tests of SplashScreen's delayed hand-off to MainActivity. They move the paused main
 * looper's clock forward instead of waiting in real time.
 */
package com.bravovan.darktheme.apkextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * The launcher intent mirrors a start from the home screen, and setup() takes the activity all
     * the way to resumed.
     */
    private ActivityController<SplashScreen> launch() {
        return Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    @Test
    public void opensMainActivityAfterThreeSeconds() {
        SplashScreen splash = launch().get();
        // At 2500 ms nothing has started yet. Another 600 ms brings the clock to 3100 ms, past the
        // three-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheWaitCancelsTheTimer() {
        SplashScreen splash = launch().get();
        // Back is pressed before the delay ends, and even five seconds later no activity has been
        // started.
        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}

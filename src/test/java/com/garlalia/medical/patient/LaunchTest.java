/*
 * Follows the app's launch: the splash waits, then starts StartupActivity. On a first run that
 * screen shows the guide, and a fourth swipe starts login; on a later run it goes straight to
 * login. Robolectric only records started activities, so each one is read from the shadow and
 * built by hand with its intent.
 */
package com.garlalia.medical.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garlalia.medical.patient.activity.LoginActivity;
import com.garlalia.medical.patient.activity.SplashActivity;
import com.garlalia.medical.patient.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A1 and A2: the launcher shows the splash, then the guide on a first run, whose last page opens login. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunGoesFromSplashThroughTheGuideToLogin() {
        StubServer.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing is started after 2 s, and something is after one more second, so the splash
        // delay lies between 2 and 3 s.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), intent.getComponent().getClassName());

        // Built with the splash's own intent, so any extras it carries reach StartupActivity.
        Activity startup = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
        // StartupActivity has already stored isFirstRun as false by the end of setup, so the flag
        // clears as soon as the guide shows, not when it ends.
        assertFalse(startup.getSharedPreferences("share", Context.MODE_PRIVATE).getBoolean("isFirstRun", true));
        // Three swipes move across pages without starting anything; only the fourth, from the last
        // page, starts the next screen.
        for (int page = 1; page < 4; page++) {
            Guide.swipeLeft(startup);
            assertNull(shadowOf(startup).peekNextStartedActivity());
        }
        Guide.swipeLeft(startup);
        Intent login = shadowOf(startup).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void laterRunsGoStraightToLogin() {
        // Storing the flag as false before setup makes StartupActivity skip the guide and start
        // login while it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstRun", false).commit();
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }
}

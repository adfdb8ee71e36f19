/*
 * Runs SplashActivity until it finishes itself and returns the intent it started, checking where
 * it leads without a session, with a refused session and with an accepted one. An accepted session
 * must also copy the user's settings from the server into preferences and switch the default
 * locale. A splash destroyed before the check answers must start nothing.
 */
package com.daltetra.android;

import android.content.Intent;

import com.daltetra.android.http.APIConnector;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.utils.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start checks the stored session with the server, then opens the main screen or Login. */
public class SplashActivityTest extends ServerTest {

    /**
     * Reads the same shared preferences the app writes, so the values the splash stores can be
     * checked after it finishes.
     */
    private final PreferencesUtils preferences = new PreferencesUtils(RuntimeEnvironment.getApplication());

    private Intent start() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash finishes itself only after the server's answer, so the test polls for that.
        waitFor(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutOrWithRefusedTokenOpensLogin() {
        assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
        // A wrong password leaves behind a session the server refuses.
        signIn(MEMBER, "an old password");
        assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
        assertEquals("", preferences.readTokenFromSharedPreferences());
    }

    @Test
    public void acceptedTokenOpensMainScreenWithUserSettings() {
        signIn(ADMIN, ADMIN_PASSWORD);
        // Changed on the server before the splash runs, so the asserted language can only have
        // come from the server.
        APIConnector.ChangeMobileLanguage("de"); // chosen on another device
        assertEquals(MainFragmentActivity.class.getName(), start().getComponent().getClassName());
        assertEquals("Deutsch", preferences.getActiveMobileLanguageFromSharedPreferences());
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("Svenska", preferences.getActiveSpeciesLanguageFromSharedPreferences());
        assertEquals("5", preferences.getUserPermissionFromSharedPreferences());
        assertEquals("1", preferences.getUserClubIdFromSharedPreferences());
    }

    @Test
    public void splashLeftBeforeTheCheckEndsOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        splash.destroy(); // back pressed, or turned, before the check's answer arrives
        // Runs the remaining background work, so a late answer has had its chance to start an
        // activity before the check.
        finishAppWork();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}

package com.daltetra.android;

import android.content.Intent;

import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.utils.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start checks the stored session with the server, then opens the main screen or Login. */
public class SplashActivityTest extends ServerTest {

    private Intent start() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutTokenOpensLogin() {
        assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void acceptedTokenOpensMainScreenWithUserSettings() {
        PreferencesUtils preferences = new PreferencesUtils(RuntimeEnvironment.getApplication());
        preferences.saveTokenToSharedPreferences(ADMIN, ADMIN_PASSWORD, RuntimeEnvironment.getApplication());
        assertEquals(MainFragmentActivity.class.getName(), start().getComponent().getClassName());
        assertTrue(MyUrls.TOKEN.length() > 0);
    }
}

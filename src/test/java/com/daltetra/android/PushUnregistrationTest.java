package com.daltetra.android;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.daltetra.android.push.FcmService;
import com.daltetra.android.push.RegistrationIntentService;
import com.daltetra.android.push.UnregistrationIntentService;
import com.daltetra.android.ui.main.MainFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: turning push off from Settings clears the sent flag that FcmService keeps beside the FCM token. */
public class PushUnregistrationTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushOffClearsSentFlagKeptBesideToken() {
        signIn(MEMBER, MEMBER_PASSWORD);
        shadowOf(app.getContentResolver()).setCursor(Settings.System.DEFAULT_NOTIFICATION_URI, new BaseCursor() {
            @Override
            public boolean moveToFirst() { // Robolectric holds no ringtones; Settings shows the notification sound's title
                return true;
            }

            @Override
            public String getString(int column) {
                return "Chime";
            }

            @Override
            public void close() {
            }
        });
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        main.findViewById(R.id.iv_menub_button).performClick();
        main.findViewById(R.id.settings_item).performClick();

        main.findViewById(R.id.bt_change_push).performClick();
        run(RegistrationIntentService.class);
        assertTrue(FcmService.getIsSentToServer(app));
        main.findViewById(R.id.bt_change_push).performClick();
        run(UnregistrationIntentService.class);
        assertFalse(FcmService.getIsSentToServer(app));
    }

    /** Runs the service the app started last, as Android would. */
    private void run(Class<? extends IntentService> service) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Robolectric tests that drive the Settings screen against the sighting service the base class
 * starts. Each test signs in, opens the main activity and then Settings from its menu, and acts
 * through helpers that read and click views on that activity and run pending main-thread work.
 * Services and activities for result that the app starts are run by the tests themselves from the
 * recorded intents. Results are checked on screen text, in stored preferences, in the local bird
 * table and in the server's log, where each push the server sends appears as a line.
 */
package com.daltetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetra.android.database.BirdTableManager;
import com.daltetra.android.enumeration.EnumUtils;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.SightingBirdModel;
import com.daltetra.android.push.FCMMessaging;
import com.daltetra.android.push.FcmService;
import com.daltetra.android.push.RegistrationIntentService;
import com.daltetra.android.push.UnregistrationIntentService;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.utils.PreferencesUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22, 23, 24 and 4: what the user does from Settings (push, languages, sound and the rest, log out). */
public class SettingsTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings, or directly in the forced log-out test; text and click read it, so they
     * fail until one of those has run.
     */
    private MainFragmentActivity main;

    /** Opens the main screen, then Settings from the main menu. */
    private void openSettings() {
        // setup() takes the activity through create, start and resume, so its views exist for the
        // clicks that follow.
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        main.findViewById(R.id.iv_menub_button).performClick();
        main.findViewById(R.id.settings_item).performClick();
    }

    private String text(int id) {
        // The condition is true at the first check, so this runs exactly one idle pass of the main
        // looper, letting posted UI updates land before the text is read, without waiting on
        // worker threads.
        waitFor(() -> true);
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // One idle pass after the click, so handlers and dialogs the click posts are in place for
        // the next step.
        waitFor(() -> true);
    }

    private static AlertDialog dialog() {
        // The latest alert dialog of the whole test, so it must be read right after the click that
        // shows it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers Yes to the dialog shown last. */
    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** The admin likes and comments a sighting; the pushes the server has sent for it (it logs them). */
    private long pushesAfterAdminActsOn(int sightingId) {
        // The admin's credentials stand in for a moment so the like and comment come from another
        // user, and the signed-in user's token is put back before counting.
        String token = MyUrls.TOKEN;
        MyUrls.TOKEN = MyUrls.getB64Auth(ADMIN, ADMIN_PASSWORD, app);
        APIConnector.AddSightingLike(sightingId);
        APIConnector.addSightingComment(sightingId, "Nice");
        MyUrls.TOKEN = token;
        // Counts are cumulative because the log is rewritten only when the server starts for the
        // class, and callers compare totals. The trailing space keeps sighting 1 from matching
        // "push Like on sighting 12 ".
        return serverLogLines("push Like on sighting " + sightingId + " ") + serverLogLines("push Comment on sighting " + sightingId + " ");
    }

    /**
     * A row in the local bird table, so a later empty table shows that the app cleared it.
     */
    private void addCachedBird() {
        SightingBirdModel bird = new SightingBirdModel();
        bird.setName("Common Crane");
        bird.setRarityName("Common");
        new BirdTableManager(app).addRow(bird);
    }

    private static boolean birdCacheEmpty() {
        return new BirdTableManager(RuntimeEnvironment.getApplication()).getAllRows().isEmpty();
    }

    @Test
    public void pushOnAndOffRegistersDeviceAndSendsChosenKinds() {
        signIn(MEMBER, MEMBER_PASSWORD);
        openSettings();
        assertEquals(app.getString(R.string.Off), text(R.id.bt_change_push));

        // Turning push on starts the registration service, which Robolectric only records, so the
        // test runs it next.
        click(R.id.bt_change_push);
        runStartedService(RegistrationIntentService.class);
        assertTrue(FcmService.getIsSentToServer(app));
        assertEquals(app.getString(R.string.On), text(R.id.bt_change_push));
        assertEquals(0, pushesAfterAdminActsOn(4)); // both rows read Off, never chosen
        click(R.id.bt_change_like_push);
        // text idles the looper on every try, so this retries until the server's answer has
        // relabelled the button.
        waitFor(() -> text(R.id.bt_change_like_push).equals(app.getString(R.string.On)));
        assertEquals(1, pushesAfterAdminActsOn(7)); // the like, not the comment
        click(R.id.bt_change_comment_push);
        waitFor(() -> text(R.id.bt_change_comment_push).equals(app.getString(R.string.On)));
        assertEquals(1, pushesAfterAdminActsOn(1)); // the comment: the admin liked this one before

        click(R.id.bt_change_push);
        runStartedService(UnregistrationIntentService.class);
        assertFalse(FcmService.getIsSentToServer(app)); // kept beside the token, where registration reads it
        assertEquals(app.getString(R.string.Off), text(R.id.bt_change_push));
        // With push off, the per-kind rows are hidden along with their settings.
        assertEquals(View.GONE, main.findViewById(R.id.ll_push_like_panel).getVisibility());
        assertEquals(1, pushesAfterAdminActsOn(1)); // no more
    }

    @Test
    public void pushShowsNotificationThatOpensMainScreen() {
        // The service is called directly, with no messaging backend involved.
        FcmService service = Robolectric.setupService(FcmService.class);
        service.onMessageReceived(new RemoteMessage(Collections.emptyMap())); // a push with no alert shows nothing
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        // The alert is split at its first comma into title and text: "Adam Admin" and "likes your
        // Common Crane".
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("alert", "Adam Admin, likes your Common Crane")));

        // Robolectric's notification manager stores what the app posted; this reads the one with
        // id 0.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Adam Admin", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("likes your Common Crane", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainFragmentActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void appAndSpeciesLanguageChangeOnServerAndDevice() {
        signIn(ADMIN, ADMIN_PASSWORD);
        openSettings();
        click(R.id.bt_change_language);
        // The choice shows on the button, changes the default locale and is stored on the server.
        shadowOf(dialog()).clickOnItem(0); // Svenska, the first language after the current English
        waitFor(() -> text(R.id.bt_change_language).equals("Svenska"));
        assertEquals("sv", Locale.getDefault().getLanguage());
        assertTrue(APIConnector.GetActiveMobileLanguage().contains("Svenska"));

        // Cached before the species language changes, so the empty table at the end shows that the
        // change clears the cache.
        addCachedBird();
        click(R.id.bt_change_species_language);
        // The list is started for a result. The test builds it from the recorded intent, then
        // feeds its result back into the main activity.
        ShadowActivity.IntentForResult languages = shadowOf(main).getNextStartedActivityForResult();
        LanguageListActivity list = Robolectric.buildActivity(LanguageListActivity.class, languages.intent).setup().get();
        ListView listView = list.findViewById(R.id.lv_species);
        waitFor(() -> listView.getAdapter() != null);
        // The three species languages the server offers.
        assertEquals(3, listView.getAdapter().getCount());
        shadowOf(listView).performItemClick(0); // Deutsch, sorted first
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(languages.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        waitFor(() -> text(R.id.bt_change_species_language).equals("Deutsch"));
        assertTrue(APIConnector.GetActiveSpeciesLanguage().contains("Deutsch"));
        // The server's bird list now comes in the chosen species language.
        assertTrue(APIConnector.GetBirdList().contains("Kranich"));
        assertTrue(birdCacheEmpty());
    }

    @Test
    public void soundOpensChannelSettingsFromO() {
        signIn(MEMBER, MEMBER_PASSWORD);
        openSettings();
        // Robolectric runs SDK 35, from O on, so the button names the notification channel's sound
        // and a click hands over to the system's channel settings.
        assertTrue(text(R.id.bt_change_sound).startsWith(app.getString(R.string.Sound) + ": Default")); // the channel's sound
        click(R.id.bt_change_sound);
        Intent channel = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("ba_sighting", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(app.getPackageName(), channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void soundListBelowOPreviewsAndStoresChoice() {
        signIn(MEMBER, MEMBER_PASSWORD);
        openSettings();
        List<MediaPlayer> previews = new ArrayList<>();
        // Every player the app creates is collected in order, so index 0 is the first preview and
        // index 1 the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> previews.add(player));
        // Below O the sound list is the app's own: Robolectric runs SDK 35 only, so the code is told it runs on 25.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        ShadowActivity.IntentForResult sounds;
        RingtoneListActivity list;
        // The finally block restores the real SDK level even when an assertion fails, so later
        // code in this test runs with the true value.
        try {
            click(R.id.bt_change_sound);
            sounds = shadowOf(main).getNextStartedActivityForResult();
            list = Robolectric.buildActivity(RingtoneListActivity.class, sounds.intent).setup().get();
            ListView listView = list.findViewById(R.id.lv_species);
            waitFor(() -> listView.getAdapter() != null);
            assertEquals(8, listView.getAdapter().getCount()); // the default and seven own sounds
            // Lays the rows out so getChildAt returns views; it is called again after the choice
            // because the rows are redrawn.
            shadowOf(listView).populateItems();
            listView.getChildAt(2).findViewById(R.id.tv_profile_name).performClick();
            listView.getChildAt(4).findViewById(R.id.tv_profile_name).performClick(); // the next preview ends the first
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(previews.get(0)).getState());
            assertTrue(previews.get(1).isPlaying());
            // Row 0 is the default and rows 1 to 7 are the own sounds, so row 3 chooses sound03,
            // labelled "Sound 3".
            listView.getChildAt(3).findViewById(R.id.iv_profile_checkbox).performClick();
            shadowOf(listView).populateItems();
            ImageView checkbox = listView.getChildAt(3).findViewById(R.id.iv_profile_checkbox);
            assertEquals(R.drawable.cb_selected, shadowOf(checkbox.getDrawable()).getCreatedFromResId());
            // Back closes the list with its result code; the main activity then reads the choice
            // from preferences rather than from result data.
            list.findViewById(R.id.bt_button_back).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Delivered after the SDK level is restored, so the button text is built for the real
        // level.
        shadowOf(main).receiveResult(sounds.intent, shadowOf(list).getResultCode(), null);
        assertEquals("android.resource://com.daltetra.android/" + R.raw.sound03,
                new PreferencesUtils(app).getNotificationSoundFromSharedPreferences());
        assertEquals(app.getString(R.string.Sound) + ": " + app.getString(R.string.Sound) + " 3", text(R.id.bt_change_sound));
    }

    @Test
    public void textSizesLocalDataLocationNoteAccountAndVersion() {
        signIn(MEMBER, MEMBER_PASSWORD);
        openSettings();
        assertEquals(MEMBER, text(R.id.tv_current_account));
        assertEquals("1.0", text(R.id.tv_current_app_version));

        click(R.id.bt_change_text_size_detail);
        // Item 1 is Normal for the detail page and item 2 is Large for lists; preference slots 0
        // and 1 store these indexes.
        shadowOf(dialog()).clickOnItem(1);
        click(R.id.bt_change_text_size_list);
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(app.getString(R.string.TextSizeNormal), text(R.id.bt_change_text_size_detail));
        assertEquals(app.getString(R.string.TextSizeLarge), text(R.id.bt_change_text_size_list));
        assertEquals(1, new PreferencesUtils(app).getTextSizeFromSharedPreferences(0));
        assertEquals(2, new PreferencesUtils(app).getTextSizeFromSharedPreferences(1));

        addCachedBird();
        click(R.id.bt_clear_local_data);
        // Clearing asks first; only Yes empties the table.
        confirm();
        assertTrue(birdCacheEmpty());

        click(R.id.bt_location_services);
        assertEquals(app.getString(R.string.SettingsOurLocationServicesPolicy), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void logOutUnregistersDeviceClearsDataAndShowsLogin() {
        signIn("other@other.example", "secret3");
        APIConnector.setPushNotification(EnumUtils.PushNotificationType.Like, true); // chosen on an earlier visit
        FCMMessaging.SetPush(app, true); // push is on: the main screen registers the device
        openSettings();
        runStartedService(RegistrationIntentService.class);
        // The baseline of unregistration calls is taken now, because the log counts every earlier
        // test in the class too.
        long pushes = pushesAfterAdminActsOn(5), unregistrations = serverLogLines("POST /Mobile/MobileUser/UnregisterDevice");
        // Proves the device gets pushes before log-out, so the unchanged count at the end means
        // something.
        assertTrue(pushes > 0);
        addCachedBird();

        click(R.id.bt_change_account);
        confirm();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", new PreferencesUtils(app).readTokenFromSharedPreferences());
        assertTrue(birdCacheEmpty());
        // The unregistration call may reach the server after the screen has closed, so the test
        // waits for a new line.
        waitFor(() -> serverLogLines("POST /Mobile/MobileUser/UnregisterDevice") > unregistrations);
        assertEquals(pushes, pushesAfterAdminActsOn(5));
    }

    @Test
    public void refusedSessionForcesLogOut() {
        // The server refuses this password on the main screen's first call, and the app then ends
        // the session by itself.
        signIn(MEMBER, "wrong");
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        waitFor(main::isFinishing);
        // Login is started from the application, not from the finishing activity, so it is read
        // from the application's shadow.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", new PreferencesUtils(app).readTokenFromSharedPreferences());
    }
}

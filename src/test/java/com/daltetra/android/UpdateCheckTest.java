/*
 * Tests the update dialog at start and from the Settings version row. setUp signs in, gives
 * Settings a one-row cursor for the notification sound title, and routes AsyncTask work through a
 * serial executor counted in running, so a test can wait until the background work is done. With
 * the installed version lowered and a Play Store activity registered for the market link, the
 * dialog appears at start and again from Settings, whose positive button opens the Play Store.
 * With the version unchanged, no dialog appears.
 */
package com.daltetra.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;

import com.daltetra.android.ui.main.MainFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the update check at start and from Settings' version row. */
public class UpdateCheckTest extends ServerTest {

    /**
     * Tasks handed to the executor and not yet finished; it counts queued tasks as well as running
     * ones.
     */
    private final AtomicInteger running = new AtomicInteger();

    @Before
    public void setUp() {
        signIn(MEMBER, MEMBER_PASSWORD);
        // The shadow content resolver answers queries with this cursor, a single row whose title
        // is "Chime".
        RoboCursor soundTitle = new RoboCursor(); // the title Settings shows for the notification sound
        soundTitle.setColumnNames(Collections.singletonList(MediaStore.Audio.Media.TITLE));
        soundTitle.setResults(new Object[][]{{"Chime"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(soundTitle);
        // the app's background work goes to AsyncTask's own executor, counted to know when it is done
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before queueing, so a waiter never sees zero while a task is still waiting
            // to run.
            running.incrementAndGet();
            // SERIAL_EXECUTOR runs the tasks one at a time in the order they were handed over.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In a finally block, so a task that throws is still counted as done.
                    running.decrementAndGet();
                }
            });
        });
    }

    @Test
    public void oldVersionOffersTheUpdateAtStartAndFromSettingsThatOpensThePlayStore() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // Lowers the installed version name so the check sees an older app.
        shadowOf(packages).getInternalMutablePackageInfo("com.daltetra.android").versionName = "0.9";
        ResolveInfo playStore = new ResolveInfo();
        playStore.activityInfo = new ActivityInfo();
        playStore.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        playStore.activityInfo.applicationInfo = new ApplicationInfo();
        // The chained assignment puts the same package name on the activity and on its
        // application.
        playStore.activityInfo.applicationInfo.packageName = playStore.activityInfo.packageName = "com.android.vending";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.daltetra.android"));
        // Without this resolve entry the market intent would match no activity, and the started
        // intent would carry no Play Store component.
        shadowOf(packages).addResolveInfoForIntent(market, playStore);

        MainFragmentActivity activity = Robolectric.setupActivity(MainFragmentActivity.class);
        // With null as the previous dialog, any showing dialog is accepted.
        AlertDialog atStart = updateDialog(null);
        assertEquals("Update", shadowOf(atStart).getTitle().toString());
        assertEquals("A new version of the app is available. Please update.", shadowOf(atStart).getMessage().toString());
        // The negative button closes the dialog without opening the store.
        atStart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        openSettings(activity);
        activity.findViewById(R.id.ll_version).performClick();
        // Passing the start dialog keeps it from counting as the dialog Settings opens.
        AlertDialog fromSettings = updateDialog(atStart);
        assertEquals("Update", fromSettings.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        fromSettings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity(); // the notification permission request comes first
        while (!Intent.ACTION_VIEW.equals(started.getAction())) started = shadowOf(activity).getNextStartedActivity();
        assertEquals(market.getData(), started.getData());
        assertEquals("com.android.vending", started.getComponent().getPackageName());
    }

    @Test
    public void currentVersionShowsNothingAtStartOrFromSettings() {
        MainFragmentActivity activity = Robolectric.setupActivity(MainFragmentActivity.class);
        openSettings(activity);
        activity.findViewById(R.id.ll_version).performClick();
        // Waits for the background check, then idles so its posted result reaches the screen;
        // otherwise the assertion could pass before a dialog had a chance to appear.
        waitFor(() -> running.get() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void openSettings(MainFragmentActivity activity) {
        activity.findViewById(R.id.iv_menub_button).performClick();
        // The menu items appear after the click, so each step waits for the view it needs next.
        waitFor(() -> activity.findViewById(R.id.settings_item) != null);
        activity.findViewById(R.id.settings_item).performClick();
        waitFor(() -> activity.findViewById(R.id.ll_version) != null);
    }

    private static AlertDialog updateDialog(AlertDialog previous) {
        // The newest dialog must differ from the previous one and be showing, since a dismissed
        // dialog stays the latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}

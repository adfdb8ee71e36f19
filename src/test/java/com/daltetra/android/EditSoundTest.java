/*
 * Checks that editing the admin's own report sends a newly recorded sound and drops a deleted one.
 * The setup signs in as admin and reports ample free memory. It also removes the permission
 * request started at launch from the queue, so record finds the recorder as the next started
 * activity. The recorder never runs: record writes a file of known bytes and hands its path back
 * as the recorder's result. The server's stored sound is then compared with those bytes in Base64,
 * and frames advances the main looper 100 ms after each tap.
 */
package com.daltetra.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.soundrecording.SoundRecorderActivity;
import com.daltetra.android.ui.main.MainFragmentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: editing one's own report, the sound recorded anew is sent and the sound deleted is not. */
public class EditSoundTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainFragmentActivity main;

    @Before
    public void startApp() {
        signIn(ADMIN, ADMIN_PASSWORD);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo(); // enough not to be warned of low memory
        // 1L << 30 is 1073741824 bytes, one gibibyte of available memory.
        memory.availMem = 1L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        shadowOf(main).getNextStartedActivityForResult(); // the notification permission request
    }

    @Test
    public void newRecordingIsSentAndDeletedSoundIsNot() throws Exception {
        edit(2); // the admin's hoopoe, with a sound
        record(R.id.btnEditRecording, "new call");
        submit();
        // The server's stored sound must be the Base64 of the recorded bytes, trimmed before
        // comparing.
        assertEquals(Base64.getEncoder().encodeToString("new call".getBytes()), sound(2).getJSONArray("Data").getJSONObject(0).getString("Data").trim());

        // A sound recorded and then deleted before submitting must not be sent, so the report
        // stays with Type 0.
        edit(6); // the admin's eiders, without a sound
        record(R.id.btnAddRecording, "wind");
        click(R.id.btnDeleteRecording);
        confirm();
        submit();
        assertEquals(0, sound(6).getInt("Type"));

        // Deleting the stored sound of sighting 2 must clear it on the server as well.
        edit(2);
        click(R.id.btnDeleteRecording);
        confirm();
        submit();
        assertEquals(0, sound(2).getInt("Type"));
    }

    /** Opens the editor of one of the admin's sightings from My sightings, its stored sound loaded. */
    private void edit(int sightingId) {
        click(R.id.iv_menub_button);
        click(R.id.mysightings_item);
        ListView mine = main.findViewById(R.id.lv_mysightings);
        // My sightings lists the admin's two sightings, and the row is picked only once both are
        // there.
        waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 2);
        // The row is chosen by sighting id, so the order the list shows them in does not matter.
        int row = ((MySightingModel) mine.getAdapter().getItem(0)).getBirdSighting().getId() == sightingId ? 0 : 1;
        mine.performItemClick(null, row, row);
        frames();
        // Only sighting 2 has a stored sound, and its change and delete controls become visible
        // once that sound is loaded.
        if (sightingId == 2) waitFor(() -> main.findViewById(R.id.addSoundLayout_change_delete).getVisibility() == View.VISIBLE);
    }

    /** Records a sound: the recorder hands back the path of its file. */
    private void record(int button, String content) throws Exception {
        // The file is named after its content with spaces replaced, so "new call" becomes
        // new_call.3gp in the cache directory. Its bytes are the content text.
        File file = new File(app.getCacheDir(), content.replace(' ', '_') + ".3gp");
        Files.write(file.toPath(), content.getBytes());
        click(button);
        // The tap asks for confirmation before the recorder is started.
        confirm();
        Intent recorder = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SoundRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        // Hands back RESULT_OK with the file's path under NEW_FILE_PATH, as the recorder would.
        shadowOf(main).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("NEW_FILE_PATH", file.getPath()));
        frames();
    }

    private void submit() {
        // The toast count is taken before the tap, so the wait ends on a new toast and not an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        click(R.id.iv_submit_button);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(main.getString(R.string.ReportSuccess), ShadowToast.getTextOfLatestToast());
    }

    private static JSONObject sound(int sightingId) throws Exception {
        return new JSONObject(APIConnector.GetSightingSound(sightingId));
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        frames();
    }

    private static void frames() {
        // Runs main-looper tasks due within the next 100 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}

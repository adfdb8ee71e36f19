/*
 * Drives the main screen's bottom bar in Robolectric against a server that the test can stop and
 * start. Each case signs in as the member, sets up MainFragmentActivity, taps one bar button and
 * checks what follows: the online-status dialog, the day and message badges, or the editor
 * fragment. statusMessage skips past the progress dialog that the online check shows before its
 * result.
 */
package com.daltetra.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.ui.main.SightingEditFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the bottom bar's online check, mark all read, club-message badge and report button. */
public class BottomBarTest extends ServerTest {

    @Test
    public void onlineCheckSaysOnlineWithTheServerUpAndOfflineWithItDown() throws Exception {
        signIn(MEMBER, MEMBER_PASSWORD);
        MainFragmentActivity activity = Robolectric.setupActivity(MainFragmentActivity.class);
        activity.findViewById(R.id.iv_online_button).performClick();
        assertEquals("You are online. Connected to www.sighting-service.example.", statusMessage());
        // Dismissed so that statusMessage cannot take this first result for the second check's
        // result before the second check's dialogs appear.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        stopServer();
        try {
            activity.findViewById(R.id.iv_online_button).performClick();
            assertEquals("You are offline. Could not connect to www.sighting-service.example.", statusMessage());
        } finally {
            // Restarted even when an assertion fails, so the other cases still find the server up.
            startServer();
        }
    }

    @Test
    public void badgesCountUnreadMessagesAndMarkAllReadZeroesTheDays() {
        signIn(MEMBER, MEMBER_PASSWORD);
        MainFragmentActivity activity = Robolectric.setupActivity(MainFragmentActivity.class);
        TextView messages = activity.findViewById(R.id.tv_today_count_adm);
        // The badge stays hidden until the unread count arrives from the background load, and then
        // reads 2.
        waitFor(() -> messages.getVisibility() == View.VISIBLE);
        assertEquals("2", messages.getText().toString());

        int[] days = {R.id.tv_today_count, R.id.tv_yesterday_count, R.id.tv_earlier_count};
        // Each of the three day badges must be visible before mark-all-read, so the later
        // INVISIBLE checks show that the action hid them.
        for (int day : days) waitFor(() -> activity.findViewById(day).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.iv_mark_read_button).performClick();
        // Confirms the mark-all-read dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition holds at once, so this line is there only for what waitFor itself does on
        // a call, which lets the confirmed work finish before the checks.
        waitFor(() -> true);
        for (int day : days) {
            // Each day badge must be hidden and reset to 0.
            assertEquals(View.INVISIBLE, activity.findViewById(day).getVisibility());
            assertEquals("0", ((TextView) activity.findViewById(day)).getText().toString());
        }
    }

    @Test
    public void reportOpensTheEditorAndShowsTheSubmitButton() {
        signIn(MEMBER, MEMBER_PASSWORD);
        MainFragmentActivity activity = Robolectric.setupActivity(MainFragmentActivity.class);
        activity.findViewById(R.id.iv_report_button).performClick();
        waitFor(() -> true);
        // The report button puts the sighting editor in the main container, and the bar's submit
        // button then appears with its report label.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof SightingEditFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_submit_button).getVisibility());
        assertEquals("Send report", ((TextView) activity.findViewById(R.id.tv_submit_button)).getText().toString());
    }

    /** The message of the online-status dialog that follows the check's progress dialog. */
    private static String statusMessage() {
        // ProgressDialog is a subclass of AlertDialog, so it is excluded here. Only a showing,
        // non-progress dialog counts as the status result.
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}

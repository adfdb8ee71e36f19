/*
 * Checks a sighting's comment screen against the test server. A member adds, edits and deletes a
 * comment. A club admin removes a club member's comment but not another club's. A send or an edit
 * tapped just before leaving the screen must still reach the server. Each case starts through the
 * splash screen, and openComments waits for the detail to cache the expected comment count before
 * opening the list. The tall screen qualifier keeps every row laid out, because row searches only
 * the list's child views.
 */
package com.daltetra.android;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.android.database.CommentTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.CommentModel;
import com.daltetra.android.ui.main.CommentFragment;
import com.daltetra.android.ui.main.EditCommentFragment;
import com.daltetra.android.ui.main.MainFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: a sighting's comments: add (never an empty one), edit and delete one's own, and a club admin's delete. */
@Config(qualifiers = "h1200dp") // every comment row on screen
public class CommentsTest extends ServerTest {

    @Test
    public void memberAddsEditsAndDeletesOwnComment() {
        MainFragmentActivity main = start(MEMBER, MEMBER_PASSWORD);
        ListView list = openComments(main, 1);
        assertEquals(Arrays.asList("Nice flock!"), texts(list));
        assertEquals(View.GONE, row(list, "Nice flock!").findViewById(R.id.bt_remove).getVisibility()); // another's comment
        View send = main.findViewById(R.id.bt_send);
        assertFalse(send.isEnabled()); // nothing typed
        ((EditText) main.findViewById(R.id.tv_comment)).setText("Two more landed");
        send.performClick();
        // The send runs in the background, and the list gains the new row when it returns.
        waitFor(() -> texts(list).size() == 2);
        assertEquals(Arrays.asList("Nice flock!", "Two more landed"), texts(list));

        // On one's own comment, the edit button opens the edit screen with the text already filled
        // in.
        row(list, "Two more landed").findViewById(R.id.bt_edit).performClick();
        assertTrue(current(main) instanceof EditCommentFragment);
        EditText text = main.findViewById(R.id.tv_comment);
        assertEquals("Two more landed", text.getText().toString());
        text.setText("Three more landed");
        main.findViewById(R.id.bt_send).performClick();
        CommentTableManager cache = new CommentTableManager(main);
        // The edit is confirmed through the local comment cache, since the screen is left next.
        waitFor(() -> cache.getCommentsBySightingId(1).stream().anyMatch(c -> c.getText().equals("Three more landed")));
        main.findViewById(R.id.bt_button_back).performClick();
        // Back rebuilds the comment screen, so the list is taken afresh from the new fragment's
        // view.
        waitFor(() -> current(main) instanceof CommentFragment && current(main).getView() != null);
        ListView shown = current(main).getView().findViewById(android.R.id.list);
        // The rebuilt list shows the edited text in place of the old one.
        assertEquals(Arrays.asList("Nice flock!", "Three more landed"), texts(shown));

        remove(shown, "Three more landed");
        // The deletion has reached the server's data for sighting 1.
        assertFalse(APIConnector.getVolatileData(1).contains("Three more landed"));
        // ShadowCloseGuard records objects released without being closed. Any such record for a
        // Cursor whose stack passes through CommentTableManager fails the case.
        for (Throwable opened : ShadowCloseGuard.getErrors()) // every cursor read from the comment cache is closed
            assertFalse(opened.getMessage().contains("Cursor") && Arrays.toString(opened.getStackTrace()).contains(CommentTableManager.class.getName()));
    }

    @Test
    public void clubAdminDeletesOwnClubMembersComment() {
        signIn(MEMBER, MEMBER_PASSWORD);
        // Two comments are added straight through the API, one from each account, before the admin
        // starts the app. The admin's list then holds three: the original, a member's and another
        // club's.
        assertTrue(APIConnector.addSightingComment(1, "Seen from the tower"));
        signIn("other@other.example", "secret3");
        assertTrue(APIConnector.addSightingComment(1, "Heard them too"));
        MainFragmentActivity main = start(ADMIN, ADMIN_PASSWORD);
        ListView list = openComments(main, 3);
        View members = row(list, "Seen from the tower");
        // The admin may remove the club member's comment but not edit it.
        assertEquals(View.GONE, members.findViewById(R.id.bt_edit).getVisibility());
        assertEquals(View.GONE, row(list, "Heard them too").findViewById(R.id.bt_remove).getVisibility()); // another club's
        remove(list, "Seen from the tower");
        // The other two comments remain, in their order.
        assertEquals(Arrays.asList("Nice flock!", "Heard them too"), texts(list));
        assertFalse(APIConnector.getVolatileData(1).contains("Seen from the tower"));
    }

    @Test
    public void sendAndEditEndAfterTheScreenIsLeft() {
        MainFragmentActivity main = start(MEMBER, MEMBER_PASSWORD);
        openComments(main, 1);
        CommentTableManager cache = new CommentTableManager(main);
        ((EditText) main.findViewById(R.id.tv_comment)).setText("Two more landed");
        // The send task is queued behind busy work and the screen is left first, so the send must
        // not depend on the screen staying open.
        tapAndLeave(main, R.id.bt_send);
        waitFor(() -> cache.getCommentsBySightingId(1).stream().anyMatch(c -> c.getText().equals("Two more landed")));
        // The confirmation toast still appears after the screen is gone.
        assertEquals("Comment sent.", ShadowToast.getTextOfLatestToast());

        // Reopens the comment list from the sighting detail, which the back press left on screen.
        main.findViewById(R.id.btnHeaderComment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(current(main).getView().findViewById(android.R.id.list), "Two more landed").findViewById(R.id.bt_edit).performClick();
        ((EditText) main.findViewById(R.id.tv_comment)).setText("Three more landed");
        tapAndLeave(main, R.id.bt_send);
        waitFor(() -> cache.getCommentsBySightingId(1).stream().anyMatch(c -> c.getText().equals("Three more landed")));
        // The edit reached the server as well as the cache.
        assertTrue(APIConnector.getVolatileData(1).contains("Three more landed"));
        // Deletes the edited comment on the server, so other cases see sighting 1 with only its
        // original comment again.
        for (CommentModel comment : cache.getCommentsBySightingId(1)) // as the other cases found it
            if (comment.getText().equals("Three more landed")) APIConnector.deleteSightingComment(comment.getId());
    }

    /** Taps the button while the app's worker is still busy with other work, and leaves the screen before it gets to the tap's task. */
    private static void tapAndLeave(MainFragmentActivity main, int button) {
        // AsyncTask.execute runs on the serial executor. While this job waits on the latch, the
        // tap's task stays queued behind it and cannot start before the back press.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure instead of silently freeing the worker.
                throw new AssertionError(e);
            }
        });
        main.findViewById(button).performClick();
        main.onBackPressed();
        // The worker is freed only here, so the queued task runs after the screen was left.
        busy.countDown();
    }

    /** Taps a comment's remove button, confirms, and waits until the list no longer shows it. */
    private static void remove(ListView list, String text) {
        row(list, text).findViewById(R.id.bt_remove).performClick();
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts(list).contains(text));
    }

    /** Starts the app as the user does, from the splash screen, which syncs permission and club. */
    private static MainFragmentActivity start(String email, String password) {
        signIn(email, password);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash finishes once its sync is done and it has started the next screen.
        waitFor(splash::isFinishing);
        // The main screen is built from the intent the splash started, so it gets that intent's
        // extras.
        return Robolectric.buildActivity(MainFragmentActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Opens the first sighting of Today (Common Crane), waits for the detail to cache its comments, and opens the comment screen. */
    private static ListView openComments(MainFragmentActivity main, int comments) {
        openTodayRow(main, 0);
        CommentTableManager cache = new CommentTableManager(main);
        // The detail caches comments in the background. The count passed in is the number the case
        // expects for sighting 1.
        waitFor(() -> cache.getCommentsBySightingId(1).size() == comments);
        main.findViewById(R.id.btnHeaderComment).performClick();
        assertTrue(current(main) instanceof CommentFragment);
        // Runs the main looper so the list rows exist before callers search them.
        shadowOf(Looper.getMainLooper()).idle();
        return current(main).getView().findViewById(android.R.id.list);
    }

    private static Fragment current(MainFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        // The list carries a header view, so its adapter is a HeaderViewListAdapter. The wrapped
        // adapter holds only the comments.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++)
            texts.add(((CommentModel) adapter.getWrappedAdapter().getItem(i)).getText());
        return texts;
    }

    /** The row the list shows for a comment. */
    private static View row(ListView list, String text) {
        // Pending layout runs first, so the child views match the current adapter.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView comment = list.getChildAt(i).findViewById(R.id.tv_comment);
            // The edit box uses the same tv_comment id, so EditText matches are skipped and only a
            // shown comment row counts.
            if (comment != null && !(comment instanceof EditText) && comment.getText().toString().equals(text))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }
}

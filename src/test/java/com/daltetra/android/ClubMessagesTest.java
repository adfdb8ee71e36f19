/*
 * Walks through the club-message screen against the test server. The unread badge is read from the
 * main screen, and the list is opened from the mail button. Opening a message lowers the badge.
 * The local database is then wiped and the list pulled, so the read mark must come back from the
 * server. Finally a message is deleted, and the server's own list is checked for the Deleted flag.
 * The helpers read the PullToRefreshListView's inner ListView and unwrap the HeaderViewListAdapter
 * that its header adds.
 */
package com.daltetra.android;

import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.daltetra.android.database.AdminMessageTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.MyAdminMessageModel;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.utils.PreferencesUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 21: the club's messages listed with the unread badge, read (badge goes down), refreshed from the server, deleted. */
public class ClubMessagesTest extends ServerTest {

    @Test
    public void messagesAreListedReadRefreshedAndDeleted() throws Exception {
        signIn(MEMBER, MEMBER_PASSWORD);
        MainFragmentActivity main = Robolectric.setupActivity(MainFragmentActivity.class);
        TextView badge = main.findViewById(R.id.tv_today_count_adm);
        // Waits for the background load to set the badge to 2 unread.
        waitFor(() -> badge.getText().toString().equals("2"));
        main.findViewById(R.id.iv_mail_button).performClick();
        waitFor(() -> titles(main).size() == 2);
        assertEquals(Arrays.asList("Spring excursion", "Club meeting"), titles(main));

        // Position 2 is the second message, Club meeting, which is still unread at this point.
        list(main).getRefreshableView().performItemClick(null, 2, 0); // position 0 is the pull-to-refresh header
        assertEquals("Club meeting", ((TextView) main.findViewById(R.id.tv_admin_title)).getText().toString());
        assertEquals("Adam Admin", ((TextView) main.findViewById(R.id.tv_admin_sender)).getText().toString());
        // Opening one unread message lowers the badge from 2 to 1.
        assertEquals("1", badge.getText().toString());
        main.findViewById(R.id.bt_button_back).performClick();
        // Back from the detail, the list is shown again, so the wait is for both rows again.
        waitFor(() -> titles(main).size() == 2);

        // With the local data cleared, pulling the list fetches it again, with the read mark the server kept.
        new PreferencesUtils(main).cleanDatabase();
        // The current adapter is kept so that a new adapter, set once the refresh is done, marks
        // the end of the reload.
        ListAdapter before = adapter(main);
        pull(list(main));
        waitFor(() -> adapter(main) != before);
        // Both rows are back in the wiped local table, so they were fetched from the server.
        assertEquals(2, new AdminMessageTableManager(main).getRowCount());
        assertEquals(Arrays.asList("Spring excursion", "Club meeting"), titles(main));
        // Item 1 is Club meeting, read earlier. Its mark survives only if the server kept it,
        // since the local copy was wiped.
        assertTrue(((MyAdminMessageModel) adapter(main).getItem(1)).isRead());
        assertEquals("1", badge.getText().toString());

        // Position 1 is the first message after the header, Spring excursion, which is still
        // unread. Opening it leaves nothing unread.
        list(main).getRefreshableView().performItemClick(null, 1, 0);
        assertEquals(View.INVISIBLE, badge.getVisibility()); // nothing unread
        main.findViewById(R.id.bt_button_right1).performClick(); // Delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> titles(main).equals(Arrays.asList("Club meeting")));
        // DateTimeModel(1, 1, 1, ...) is the first of January of year 1, earlier than any message
        // time, so the reply covers every message.
        JSONArray onServer = new JSONObject(APIConnector.GetMessages(new DateTimeModel(1, 1, 1, 0, 0, 0, 0))).getJSONArray("Data");
        // Each server message must be flagged Deleted exactly when its Id is 2. The title labels
        // the failing assertion.
        for (int i = 0; i < onServer.length(); i++)
            assertEquals(onServer.getJSONObject(i).getString("Title"), onServer.getJSONObject(i).getInt("Id") == 2,
                    onServer.getJSONObject(i).getBoolean("Deleted"));
    }

    /** A finger pulling the list down from its top and letting go. */
    private static void pull(PullToRefreshListView list) {
        // Touch events at x 50: a press at y 0, two small moves, a drag to y 800, and a release
        // there. The drag is far enough that the release starts the refresh the case then waits
        // for.
        for (float[] touch : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 20},
                {MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_MOVE, 800}, {MotionEvent.ACTION_UP, 800}})
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) touch[0], 50, touch[1], 0));
    }

    private static PullToRefreshListView list(MainFragmentActivity main) {
        return main.findViewById(R.id.lv_admin_messages);
    }

    private static ListAdapter adapter(MainFragmentActivity main) {
        // Returns null until the message screen's view exists, so waitFor conditions can poll
        // before the screen is shown.
        ListAdapter adapter = list(main) == null ? null : list(main).getRefreshableView().getAdapter();
        return adapter == null ? null : ((HeaderViewListAdapter) adapter).getWrappedAdapter();
    }

    private static List<String> titles(MainFragmentActivity main) {
        List<String> titles = new ArrayList<>();
        // adapter is looked up on every pass, so the titles always come from whichever adapter the
        // list holds now.
        for (int i = 0; adapter(main) != null && i < adapter(main).getCount(); i++)
            titles.add(((MyAdminMessageModel) adapter(main).getItem(i)).getAdminMessageModel().getTitle());
        return titles;
    }
}

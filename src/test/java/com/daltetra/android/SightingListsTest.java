/*
 * Checks the three day lists against the server's seed data, their unread badges, and
 * pull-to-refresh on Today. A second test closes the activity before its cached lists can be read
 * and checks that no poll request reaches the server. Helpers find a day page by its "mtag"
 * argument and unwrap the header adapter to reach the sighting rows. A finger drag is replayed to
 * trigger the refresh.
 */
package com.daltetra.android;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.android.adapter.ListViewAlarmAdapter;
import com.daltetra.android.http.RestClient;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.utils.MyUrls;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;

/** Job 8: the Today, Yesterday and Earlier lists with their unread badges, and pull to refresh on Today. */
public class SightingListsTest extends ServerTest {

    @Test
    public void dayListsShowTheirSightingsWithUnreadBadgesAndTodayPullsNewOnes() {
        signIn(MEMBER, MEMBER_PASSWORD);
        MainFragmentActivity activity = Robolectric.setupActivity(MainFragmentActivity.class);
        // Badge ids are indexed like the days: 0 Today, 1 Yesterday, 2 Earlier.
        int[] badges = {R.id.tv_today_count, R.id.tv_yesterday_count, R.id.tv_earlier_count};
        // Expected bird names per day, in the order the lists show them.
        String[][] days = {{"Common Crane", "Eurasian Hoopoe", "Red-flanked Bluetail"},
                {"White-tailed Eagle", "Great Grey Owl"}, {"Steller's Eider", "Bearded Reedling", "Black-throated Thrush"}};
        for (int day = 0; day < 3; day++) {
            // A final copy of the loop index for use inside the lambda.
            int d = day;
            waitFor(() -> rows(activity, d) == days[d].length);
            for (int row = 0; row < days[day].length; row++)
                assertEquals(days[day][row], adapter(activity, day).getItem(row).getBirdSighting().getBird().getName());
            TextView badge = activity.findViewById(badges[day]);
            assertEquals(View.VISIBLE, badge.getVisibility());
            // Nothing has been opened yet, so each badge equals that day's row count.
            assertEquals("" + days[day].length, badge.getText().toString());
        }

        // Another device reports a new sighting of bird 8, which Today does not show until it is
        // refreshed.
        post(MyUrls.MobileSighting_Add, ADMIN, ADMIN_PASSWORD, "{\"BirdSighting\":{\"Bird\":{\"Id\":8},\"Quantity\":1,"
                + "\"Circumstance\":1,\"Trustworthy\":1,\"Latitude\":55.4,\"Longitude\":12.83},\"Type\":0}");
        pullDown(list(activity, 0));
        waitFor(() -> rows(activity, 0) == 4);
        // The new sighting heads the list, and the unread badge rises from 3 to 4.
        assertEquals("Black-throated Thrush", adapter(activity, 0).getItem(0).getBirdSighting().getBird().getName());
        assertEquals("4", ((TextView) activity.findViewById(R.id.tv_today_count)).getText().toString());
    }

    @Test
    public void leavingBeforeTheCachedListsAreReadPollsNothing() {
        signIn(MEMBER, MEMBER_PASSWORD);
        CountDownLatch cacheRead = new CountDownLatch(1); // the app's list tasks queue behind this one
        // Holds AsyncTask's serial executor until the latch is counted down, so the app's cache
        // read cannot run while the activity is alive.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                cacheRead.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Server log count before the activity starts; it must be unchanged at the end.
        long polls = serverLogLines("POST /Mobile/MobileSighting/PollForSightings");
        // The whole activity lifecycle runs to destroy while the cache read is still held.
        Robolectric.buildActivity(MainFragmentActivity.class).setup().pause().stop().destroy();
        cacheRead.countDown();
        // Once the queued tasks are released and run, any poll they would start would show up in
        // the server log.
        finishAppWork();
        assertEquals(polls, serverLogLines("POST /Mobile/MobileSighting/PollForSightings"));
    }

    private static PullToRefreshListView list(MainFragmentActivity activity, int day) {
        Fragment main = activity.getSupportFragmentManager().findFragmentByTag("1");
        for (Fragment page : main.getChildFragmentManager().getFragments())
            if (page.getArguments().getInt("mtag") == day && page.getView() != null)
                return page.getView().findViewById(R.id.lv_sightings);
        return null;
    }

    private static ListViewAlarmAdapter adapter(MainFragmentActivity activity, int day) {
        PullToRefreshListView list = list(activity, day);
        // Returns null until the day page and its adapter exist; rows() then counts 0.
        if (list == null || list.getRefreshableView().getAdapter() == null) return null;
        // The list adapter is a HeaderViewListAdapter around the header, so the sighting adapter
        // is unwrapped from it.
        return (ListViewAlarmAdapter) ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    private static int rows(MainFragmentActivity activity, int day) {
        ListViewAlarmAdapter adapter = adapter(activity, day);
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Drags the list down past its header and lets go, as a finger does. */
    private static void pullDown(View list) {
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Down at y 0, small moves to 20 and 22 to begin the drag, then a long move to 1000 and
        // release there, well past the header.
        int[] ys = {0, 20, 22, 1000, 1000};
        for (int i = 0; i < actions.length; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i, actions[i], 10, ys[i], 0));
    }

    /** Posts to the service as another member's device does. */
    private static String post(String url, String email, String password, String body) {
        ArrayList<NameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        headers.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth(email, password, RuntimeEnvironment.getApplication())));
        // The reply is returned without any check; the test relies on the later refresh to see the
        // new sighting.
        return RestClient.restPost(url, null, headers, body);
    }
}

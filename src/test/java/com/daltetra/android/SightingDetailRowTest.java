/*
 * Checks the sighting detail reached from a day-list row: that the tapped sighting, its symbol and
 * legend are shown, and that likes and comments end up on the cached row of the sighting shown.
 * Before each test the member signs in, reports a sighting dated one day back (once, until the
 * server is restarted) and gets a fresh main activity. Each test taps a row through open(), reads
 * the visible page through page(), and checks the local cache through row(), which searches by
 * sighting id rather than row id. frames() and waitFor() let the main looper and the app's
 * background replies catch up between steps.
 */
package com.daltetra.android;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.android.database.CommentTableManager;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.enumeration.EnumUtils;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.CommentModel;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.model.SightingBirdModel;
import com.daltetra.android.model.SightingMessageModel;
import com.daltetra.android.model.SightingModel;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.utils.MyUrls;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The detail opened from a list row (jobs 9 to 12, 14): it shows the tapped sighting, its symbol and
 * legend, and a like or comment lands on that sighting's cached row. A sighting seen yesterday and
 * reported now (9) heads Today, so the local row ids differ from the sighting ids.
 */
public class SightingDetailRowTest extends ServerTest {

    /**
     * Static, so it outlives each test instance: the sighting is reported once and reported again
     * only after the server-restart test clears it.
     */
    private static boolean reported;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainFragmentActivity main;

    @Before
    public void startApp() {
        signIn(MEMBER, MEMBER_PASSWORD);
        if (!reported) {
            SightingModel sighting = new SightingModel();
            SightingBirdModel bird = new SightingBirdModel();
            bird.setId(1);
            sighting.setBird(bird);
            sighting.setLatitude(59.8);
            sighting.setLongitude(17.6);
            // 86400000 ms is 24 hours, so the sighting is dated one day before now.
            sighting.setMobileReportedDate(new DateTimeModel(System.currentTimeMillis() - 86400000L).getUTCDateTime());
            SightingMessageModel message = new SightingMessageModel();
            message.setBirdSighting(sighting);
            APIConnector.addNewSight(message);
            reported = true;
        }
        // A new activity is built for every test after sign-in, so no screen state carries over
        // from the previous test.
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
    }

    @Test
    public void tappedYesterdayRowOpensThatSighting() {
        // Day 1 is Yesterday and n = 1 is its second row.
        open(1, 1);
        assertEquals("Great Grey Owl", ((TextView) page().findViewById(R.id.tv_detail_basic_name)).getText().toString());
    }

    @Test
    public void indicatorShowsSymbolAndOpensLegend() {
        open(0, 3); // sighting 3: circumstance 3, trustworthiness 2
        ImageView indicator = page().findViewById(R.id.iv_indicator);
        // The indicator's drawable must come from the resource that EnumUtils picks for this
        // sighting's two values.
        assertEquals(EnumUtils.getIndicatorId(2, 3), shadowOf(indicator.getDrawable()).getCreatedFromResId());
        indicator.performClick();
        assertEquals(main.getString(R.string.SymbolMessageboxTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void cachedRowOpensWhenTheServerIsOutOfReach() throws Exception {
        // The server is stopped only after sighting 3 has a cached row, so the detail has
        // something to fall back on.
        waitFor(() -> row(3) != null); // Today's rows are cached
        stopServer();
        try {
            open(0, 3);
            finishAppWork(); // the detail's own requests come back empty
            assertEquals("Red-flanked Bluetail", ((TextView) page().findViewById(R.id.tv_detail_basic_name)).getText().toString());
        } finally {
            startServer(); // from its seed again, without the sighting reported above
            // Clearing the flag makes the next test's setup report the sighting again on the
            // restarted server.
            reported = false;
        }
    }

    @Test
    public void likeAfterSwipeAndFromFavouritesLandsOnSightingShown() {
        open(0, 0);
        ((ViewPager) main.findViewById(R.id.vp_sightings_detail)).setCurrentItem(1); // swipe to sighting 1
        // Lets the pager finish its page change before the like is sent, so the like goes to
        // sighting 1.
        frames();
        like();
        assertTrue(row(1).getBirdSighting().getLikes().isLikedByUser());
        assertEquals(3, row(1).getBirdSighting().getLikes().getCount());
        ((ViewPager) main.findViewById(R.id.vp_sightings_detail)).setCurrentItem(0); // back to the new sighting, not liked
        frames();
        // The like button is enabled again for the new sighting, which this member has not liked.
        assertTrue(main.findViewById(R.id.btnHeaderLike).isEnabled());

        // Menu, then my sightings, then the right-hand button, which opens the favourites list.
        main.findViewById(R.id.iv_menub_button).performClick();
        frames();
        main.findViewById(R.id.mysightings_item).performClick();
        frames();
        main.findViewById(R.id.bt_button_right3).performClick();
        ListView favourites = main.findViewById(R.id.lv_favorites);
        waitFor(() -> favourites.getAdapter() != null && favourites.getAdapter().getCount() == 2);
        // The order of the two favourites is not fixed, so the position of sighting 6 is worked
        // out before it is tapped.
        int steller = ((MySightingModel) favourites.getAdapter().getItem(0)).getBirdSighting().getId() == 6 ? 0 : 1;
        favourites.performItemClick(null, steller, steller);
        frames();
        like();
        assertTrue(row(6).getBirdSighting().getLikes().isLikedByUser());
    }

    @Test
    public void refusedLikeIsNotShownAndLikeLandsAfterDetailIsLeft() {
        open(1, 1); // sighting 5, no likes
        finishAppWork(); // no poll of the lists' may meet the refused session and log out
        String token = MyUrls.TOKEN;
        MyUrls.TOKEN = MyUrls.getB64Auth(MEMBER, "changed on another device", app); // the server refuses it
        like();
        // The token is put back only after the refused reply's toast has appeared, so the second
        // like goes out with valid credentials.
        MyUrls.TOKEN = token;
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ((TextView) main.findViewById(R.id.tv_likecount)).getText().toString());
        assertFalse(row(5).getBirdSighting().getLikes().isLikedByUser());

        main.findViewById(R.id.btnHeaderLike).performClick();
        main.onBackPressed(); // before the reply
        waitFor(() -> "You like this sighting.".equals(ShadowToast.getTextOfLatestToast()));
        // The reply arrives after the detail has closed, yet it is still written to the cached row
        // of sighting 5.
        assertTrue(row(5).getBirdSighting().getLikes().isLikedByUser());
    }

    @Test
    public void cachedCommentsAndCountFollowServer() {
        open(1, 0); // sighting 4, with comments 2 and 3
        CommentTableManager cache = new CommentTableManager(app);
        // Waits until both of the sighting's comments have been cached before one of them is
        // deleted on the server.
        waitFor(() -> cache.getCommentsBySightingId(4).size() == 2);
        APIConnector.deleteSightingComment(3); // from another of the member's devices
        // Leaving and reopening the detail makes it fetch the sighting again, so the cached
        // comment count can follow the server.
        main.findViewById(R.id.bt_button_back).performClick();
        frames();
        open(1, 0);
        waitFor(() -> row(4) != null && row(4).getBirdSighting().getNumberOfComments() == 1);
        main.findViewById(R.id.btnHeaderComment).performClick();
        frames();
        assertEquals(Collections.singletonList("Still there at noon?"), comments());

        String token = MyUrls.TOKEN;
        // As another user, deletes comment 2 and adds a new comment, so the server's list changes
        // while the member's screen is open.
        MyUrls.TOKEN = MyUrls.getB64Auth("other@other.example", "secret3", app);
        APIConnector.deleteSightingComment(2);
        APIConnector.addSightingComment(4, "Flew off west");
        MyUrls.TOKEN = token;
        ((EditText) main.findViewById(R.id.tv_comment)).setText("Both still there");
        main.findViewById(R.id.bt_send).performClick();
        waitFor(() -> comments().contains("Both still there"));
        // Comment 2 is gone and the other user's comment is present once the member's own comment
        // is sent; the list is sorted, so the order the server returns does not matter.
        assertEquals(Arrays.asList("Both still there", "Flew off west"), comments());
        assertEquals(2, row(4).getBirdSighting().getNumberOfComments());
    }

    /** Waits for the day list (0 Today, 1 Yesterday, 2 Earlier) to show its rows, then taps row n. */
    private void open(int day, int n) {
        // Finds the main fragment by its tag "1", then the day page by the tag
        // FragmentPagerAdapter gives its pages.
        Fragment list = main.getSupportFragmentManager().findFragmentByTag("1").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_sightings + ":" + day);
        ListView rows = ((PullToRefreshListView) list.getView().findViewById(R.id.lv_sightings)).getRefreshableView();
        // The adapter is only a HeaderViewListAdapter once the header wraps the rows, and row n
        // exists only when the wrapped count is above n.
        waitFor(() -> rows.getAdapter() instanceof HeaderViewListAdapter
                && ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() > n);
        rows.performItemClick(null, n + 1, n); // the pull-to-refresh header is row 0
        frames();
    }

    /** The detail page on screen. */
    private View page() {
        ViewPager pager = main.findViewById(R.id.vp_sightings_detail);
        // Asks the pager's adapter for the fragment at the current position, so the view returned
        // is that of the page on screen.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private void like() {
        // Counts toasts before the click and waits for a new one, so the method returns once any
        // reply, success or error, has been shown.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.btnHeaderLike).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    /** The cached row of a sighting, null when there is none. */
    private MySightingModel row(int sightingId) {
        SightingTableManager table = new SightingTableManager(app, "sighting");
        // Row ids are not sighting ids, so rows 1 to 19 are scanned and the first one holding the
        // sighting is returned.
        for (long rowId = 1; rowId < 20; rowId++) {
            MySightingModel row = table.getSingleRow(rowId);
            if (row != null && row.getBirdSighting().getId() == sightingId) return row;
        }
        return null;
    }

    /** The comment texts the comment screen lists, sorted. */
    private List<String> comments() {
        ListAdapter adapter = ((ListView) main.findViewById(android.R.id.list)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof CommentModel) texts.add(((CommentModel) adapter.getItem(i)).getText());
        Collections.sort(texts);
        return texts;
    }

    private static void frames() {
        // Advances the main looper by 100 ms of simulated time, running the tasks posted for that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}

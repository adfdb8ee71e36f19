/*
 * Drives the sighting detail against the test server. It opens a Today row, swipes between pages,
 * likes a sighting and stars it into the favourites and out again. The results are checked both on
 * screen and through the server's own API. Every test starts with the member signed in and the
 * Today list showing its three sightings. Helpers find the current fragment, a detail page by its
 * "position" argument, and the favourites as the server and the list report them.
 */
package com.daltetra.android;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.android.http.APIConnector;
import com.daltetra.android.http.RestClient;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.ui.main.SightDetailFragment;
import com.daltetra.android.utils.MyUrls;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Jobs 9, 10 and 11: a sighting's detail, liking it, and starring it into the favourites list. */
public class SightingDetailTest extends ServerTest {

    private MainFragmentActivity activity;

    @Before
    public void startOnTheLists() {
        signIn(MEMBER, MEMBER_PASSWORD);
        activity = Robolectric.setupActivity(MainFragmentActivity.class);
        // A count of 3 + 2 means three sightings plus the two views the pull-to-refresh list adds
        // around its rows.
        waitFor(() -> today() != null && today().getRefreshableView().getCount() == 3 + 2);
    }

    @Test
    public void openedFromTheListItSwipesToTheNextMarksBothReadAndShowsTheServersCounts() {
        post(MyUrls.MobileSighting_AddSightingLike, "{\"sightingId\":3}"); // after the lists have cached 1 like
        // The admin's comment on sighting 2 reaches the server before the member opens it, so its
        // comment count becomes 1 on the server.
        post(MyUrls.MobileSighting_AddSightingComment, "{\"sightingId\":2,\"text\":\"Seen it too\"}");
        // Opening row 1 (the second row) and later swiping to page 2 also marks those two
        // sightings as read.
        SightDetailFragment detail = openTodayRow(1);
        assertEquals("Eurasian Hoopoe", pageText(detail, 1, R.id.tv_detail_basic_name));
        waitFor(() -> header(detail, R.id.tv_commentcount).equals("1")); // the server's count, on the first opening
        assertEquals("0", header(detail, R.id.tv_likecount));

        ((ViewPager) detail.getView().findViewById(R.id.vp_sightings_detail)).setCurrentItem(2);
        assertEquals("Red-flanked Bluetail", pageText(detail, 2, R.id.tv_detail_basic_name));
        // Sighting 3 had one like cached by the lists; with the admin's like the server reports 2,
        // and that count replaces the cached one.
        waitFor(() -> header(detail, R.id.tv_likecount).equals("2"));

        activity.onBackPressed();
        // Two of Today's three sightings have been read, so the unread badge drops from 3 to 1.
        waitFor(() -> "1".equals(((TextView) activity.findViewById(R.id.tv_today_count)).getText().toString()));
        // the comment count the server gave is kept with the sighting and shown when it is opened again
        assertEquals("1", header(openTodayRow(1), R.id.tv_commentcount));
    }

    @Test
    public void likeIsCountedOnTheServerAndShown() throws Exception {
        SightDetailFragment detail = openTodayRow(0);
        waitFor(() -> header(detail, R.id.tv_likecount).equals("2"));
        detail.getView().findViewById(R.id.btnHeaderLike).performClick();
        waitFor(() -> "You like this sighting.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", header(detail, R.id.tv_likecount));
        // The like button stays disabled once the member has liked the sighting.
        assertFalse(detail.getView().findViewById(R.id.btnHeaderLike).isEnabled());
        // The server's own data for sighting 1 confirms the like was counted there and not only on
        // screen.
        JSONObject likes = new JSONObject(APIConnector.getVolatileData(1)).getJSONObject("Data").getJSONObject("Likes");
        assertEquals(3, likes.getInt("Count"));
        assertEquals(true, likes.getBoolean("LikedByUser"));
    }

    @Test
    public void starAndUnstarChangeTheFavouritesOnTheServerAndInTheList() throws Exception {
        SightDetailFragment detail = openTodayRow(0);
        // The star button sits in the first page fragment the detail has made.
        detail.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.bt_star).performClick();
        waitFor(() -> favourites().contains(1));

        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.iv_menub_button) != null);
        activity.findViewById(R.id.iv_menub_button).performClick();
        waitFor(() -> activity.findViewById(R.id.mysightings_item) != null);
        activity.findViewById(R.id.mysightings_item).performClick();
        waitFor(() -> activity.findViewById(R.id.bt_button_right3) != null);
        activity.findViewById(R.id.bt_button_right3).performClick();
        // The starred Common Crane now appears first, ahead of the two favourites the member
        // already had.
        waitFor(() -> favouriteNames().equals("Common Crane, Red-flanked Bluetail, Steller's Eider"));

        ListView list = activity.findViewById(R.id.lv_favorites);
        // Position 0 is the Common Crane, sighting 1; unstarring it from its detail must remove it
        // from the server's favourites.
        list.performItemClick(null, 0, 0);
        waitFor(() -> current() instanceof SightDetailFragment && current().getChildFragmentManager().getFragments().size() > 0);
        current().getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.bt_star).performClick();
        waitFor(() -> !favourites().contains(1));
        assertEquals(2, favourites().size());
        activity.onBackPressed();
        // The list reflects the change only after the member returns from the detail.
        waitFor(() -> favouriteNames().equals("Red-flanked Bluetail, Steller's Eider"));
    }

    private Fragment current() {
        // The fragment shown in the main container, which is the detail once a row has been
        // opened.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private PullToRefreshListView today() {
        Fragment main = activity.getSupportFragmentManager().findFragmentByTag("1");
        // Only the page whose "mtag" is 0 and whose view exists counts; the method returns null
        // until that page exists, so waitFor keeps trying.
        for (Fragment page : main.getChildFragmentManager().getFragments())
            if (page.getArguments().getInt("mtag") == 0 && page.getView() != null)
                return page.getView().findViewById(R.id.lv_sightings);
        return null;
    }

    /** Taps a row of the Today list (the list's first row is its pull-to-refresh header). */
    private SightDetailFragment openTodayRow(int row) {
        ListView list = today().getRefreshableView();
        // Position and id are row + 1 because position 0 is the pull-to-refresh header.
        list.performItemClick(null, row + 1, row + 1);
        waitFor(() -> current() instanceof SightDetailFragment);
        return (SightDetailFragment) current();
    }

    private static String header(SightDetailFragment detail, int id) {
        // Reads from the detail's own view, where the like and comment counts sit, rather than
        // from a single page.
        return ((TextView) detail.getView().findViewById(id)).getText().toString();
    }

    private static String pageText(SightDetailFragment detail, int position, int id) {
        // Picks the child page by its "position" argument and returns null when no page for that
        // position has been made yet.
        for (Fragment page : detail.getChildFragmentManager().getFragments())
            if (page.getArguments().getInt("position") == position)
                return ((TextView) page.getView().findViewById(id)).getText().toString();
        return null;
    }

    private String favouriteNames() {
        ListView list = activity.findViewById(R.id.lv_favorites);
        StringBuilder names = new StringBuilder();
        // Returns an empty string while the list or its adapter is missing, so waitFor can poll it
        // from the start.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.append(i > 0 ? ", " : "").append(((MySightingModel) list.getAdapter().getItem(i)).getBirdSighting().getBird().getName());
        return names.toString();
    }

    /** The ids of the member's favourites on the server. */
    private static Set<Integer> favourites() {
        Set<Integer> ids = new HashSet<>();
        try {
            JSONArray data = new JSONObject(APIConnector.GetSightingFavorites()).getJSONArray("Data");
            // Collects the sighting id from each favourite entry; any parse error is rethrown as
            // an AssertionError so the test fails.
            for (int i = 0; i < data.length(); i++) ids.add(data.getJSONObject(i).getJSONObject("BirdSighting").getInt("Id"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    /** Posts to the service as the club admin's device does. */
    private static void post(String url, String body) {
        ArrayList<NameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        headers.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth(ADMIN, ADMIN_PASSWORD, RuntimeEnvironment.getApplication())));
        // The exact success body is asserted, so a refused or failed post stops the test at this
        // line.
        assertEquals("{\"Type\": 2, \"Data\": true}", RestClient.restPost(url, null, headers, body));
    }
}

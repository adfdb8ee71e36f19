/*
 * Posts fourteen sightings to the server under the admin's credentials while the member is signed
 * in. It then starts the main screen and checks that scrolling the Today list to its last row
 * grows it from 15 to 17 rows, with a given species in the last one. The helpers go from the
 * activity to the fragment tagged "1", then to its child page whose "mtag" argument is 0, then to
 * that page's pull-to-refresh list, and unwrap its adapter to count rows. Each helper gives null
 * or 0 while the page or adapter is not built yet, so waitFor can keep polling them.
 */
package com.daltetra.android;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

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

import static org.junit.Assert.assertEquals;

/** Job 8: a list longer than one page of 15 loads its older sightings when its end is reached. */
public class LoadOlderSightingsTest extends ServerTest {

    @Test
    public void reachingTheEndOfTodayLoadsItsOlderSightings() {
        signIn(MEMBER, MEMBER_PASSWORD);
        ArrayList<NameValuePair> headers = new ArrayList<>(); // the club admin reports 14 cranes today
        headers.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        // The "Cred" header carries the admin's Base64 credentials, so these posts are made as the
        // admin and not as the signed-in member.
        headers.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth(ADMIN, ADMIN_PASSWORD, RuntimeEnvironment.getApplication())));
        for (int i = 0; i < 14; i++)
            RestClient.restPost(MyUrls.MobileSighting_Add, null, headers, "{\"BirdSighting\":{\"Bird\":{\"Id\":1},\"Quantity\":"
                    + (i + 1) + ",\"Circumstance\":1,\"Trustworthy\":1,\"Latitude\":59.67,\"Longitude\":17.39},\"Type\":0}");

        MainFragmentActivity activity = Robolectric.setupActivity(MainFragmentActivity.class);
        // Waits for one full page of 15 rows before scrolling, so the next step can only be met by
        // a further load.
        waitFor(() -> rows(activity) == 15);
        ListView list = today(activity).getRefreshableView();
        list.setSelection(15); // the last row, after the list's pull-to-refresh header
        // Two more rows after the first page of 15 gives 17, and index 16 is the last appended
        // row.
        waitFor(() -> rows(activity) == 17);
        assertEquals("Red-flanked Bluetail", adapter(activity).getItem(16).getBirdSighting().getBird().getName());
    }

    private static PullToRefreshListView today(MainFragmentActivity activity) {
        // The pages are children of the fragment tagged "1", so the search has to go through its
        // child fragment manager.
        Fragment main = activity.getSupportFragmentManager().findFragmentByTag("1");
        for (Fragment page : main.getChildFragmentManager().getFragments())
            if (page.getArguments().getInt("mtag") == 0 && page.getView() != null)
                return page.getView().findViewById(R.id.lv_sightings);
        // Null until the Today page has a view; adapter() and rows() turn this into zero rows.
        return null;
    }

    private static ListViewAlarmAdapter adapter(MainFragmentActivity activity) {
        PullToRefreshListView list = today(activity);
        if (list == null || list.getRefreshableView().getAdapter() == null) return null;
        // The ListView wraps the app's adapter in a HeaderViewListAdapter because of the
        // pull-to-refresh header. Unwrapping it means counts and item indexes refer to the app's
        // rows, without the header.
        return (ListViewAlarmAdapter) ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    private static int rows(MainFragmentActivity activity) {
        ListViewAlarmAdapter adapter = adapter(activity);
        return adapter == null ? 0 : adapter.getCount();
    }
}

/*
 * Opens the profiles screen from the main menu and checks the server's three alert profiles. It
 * checks which profile is marked active and that clicking the third one's name shows its rules. It
 * then taps the second profile's checkbox and checks that this profile becomes active on screen
 * and on the server, and stays active after a visit to club messages and back. checkbox() reads
 * which drawable resource a row's checkbox image was created from.
 */
package com.daltetra.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetra.android.http.APIConnector;
import com.daltetra.android.ui.main.MainFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: the alert profiles from the server, a profile's rules, and another profile made the active one. */
public class ProfilesTest extends ServerTest {

    private static int checkbox(ListView list, int row) {
        // Robolectric lays out no list rows by itself; populateItems creates them so getChildAt
        // can return a row.
        shadowOf(list).populateItems();
        ImageView checkbox = list.getChildAt(row).findViewById(R.id.iv_profile_checkbox);
        return shadowOf(checkbox.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void profilesListShowRulesAndChangeActiveOne() {
        signIn(MEMBER, MEMBER_PASSWORD);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        main.findViewById(R.id.iv_menub_button).performClick();
        main.findViewById(R.id.profile_item).performClick();
        ListView list = main.findViewById(R.id.lv_profile);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(R.drawable.cb_selected, checkbox(list, 0));
        assertEquals(R.drawable.cb_deselected, checkbox(list, 1));

        View row = list.getChildAt(2);
        assertEquals("Uppland, and rarities in Skåne", ((TextView) row.findViewById(R.id.tv_profile_name)).getText().toString());
        row.findViewById(R.id.tv_profile_name).performClick();
        TextView rules = row.findViewById(R.id.tv_profile_details);
        assertEquals(View.VISIBLE, rules.getVisibility());
        // Two lines in the details text means this profile has two rules.
        assertEquals(2, rules.getText().toString().split("\n").length);

        list.getChildAt(1).findViewById(R.id.iv_profile_checkbox).performClick();
        // The new selection appears only after the change has gone through, so the test waits for
        // the new drawable.
        waitFor(() -> checkbox(list, 1) == R.drawable.cb_selected);
        assertEquals(R.drawable.cb_deselected, checkbox(list, 0));
        // The server's profile list must now mark profile 2 as the active one.
        assertTrue(APIConnector.GetProfiles().contains("\"Id\": 2, \"Name\": \"Rarities\", \"Active\": true"));

        main.findViewById(R.id.iv_mail_button).performClick(); // club messages, and back
        main.onBackPressed();
        // The list is looked up again and not reused, because coming back from messages shows the
        // profiles screen anew.
        ListView shown = main.findViewById(R.id.lv_profile);
        assertEquals(3, shown.getCount());
        assertEquals(R.drawable.cb_selected, checkbox(shown, 1));
    }
}

/*
 * Checks that the sighting editor, rebuilt from its saved state, keeps what was entered.
 * recreateEditor swaps in a new SightingEditFragment that has the old one's arguments, the state
 * the fragment manager saved for it, and its tag. One case sets time, circumstance and condition
 * on a new report. The other saves another member's sighting as a follow-up draft, reopens the
 * draft, and submits it after recreation.
 */
package com.daltetra.android;

import android.app.Dialog;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.ui.main.SightingEditFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 15 and 16: an editor recreated from its saved state keeps its time, its choices and its mode. (On an
 * activity recreation MainFragmentActivity clears its back stack, so the editor is recreated as the
 * fragment manager recreates a fragment from its saved state.)
 */
public class EditorStateTest extends ServerTest {

    private MainFragmentActivity main;

    @Before
    public void startApp() {
        signIn(MEMBER, MEMBER_PASSWORD);
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
    }

    @Test
    public void recreatedNewReportKeepsItsTimeAndChoices() {
        click(R.id.iv_report_button);
        click(R.id.bt_edit_time);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.DatePicker)).updateDate(2024, 4, 17);
        ((TimePicker) picker.findViewById(R.id.TimePicker)).setHour(21);
        ((TimePicker) picker.findViewById(R.id.TimePicker)).setMinute(5);
        picker.findViewById(R.id.SetDateTime).performClick();
        click(R.id.bt_edit_time); // reopened and cancelled, the picker keeps the time set
        ShadowDialog.getLatestDialog().findViewById(R.id.CancelDialog).performClick();
        // Item positions in the choice lists: 1 and 4 give the texts checked after recreation.
        choose(R.id.bt_edit_circumstance, 1);
        choose(R.id.bt_edit_condition, 4); // no species nor trust chosen
        // The editor is rebuilt only after every choice, so the saved state alone has to carry
        // them.
        recreateEditor();
        // The trust button still shows its prompt text, since no trust was chosen.
        assertEquals("2024-05-17 21:05|" + main.getString(R.string.HeardStationary) + "|" + main.getString(R.string.BirdUnderObservation)
                        + "|" + main.getString(R.string.EnterTrustworthy),
                text(R.id.bt_edit_time) + "|" + text(R.id.bt_edit_circumstance) + "|" + text(R.id.bt_edit_condition) + "|" + text(R.id.bt_edit_trustworthy));
        click(R.id.iv_submit_button);
        // With no species chosen, submitting is refused with the bird error toast.
        assertEquals(main.getString(R.string.ReportBirdError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedDraftOfFollowUpIsSentAsNewReport() {
        // The Today page is the ViewPager's first item. It is found by the tag
        // FragmentPagerAdapter gives position 0, inside the fragment tagged "1".
        ListView today = ((PullToRefreshListView) main.getSupportFragmentManager().findFragmentByTag("1").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_sightings + ":0").getView().findViewById(R.id.lv_sightings)).getRefreshableView();
        // With the header included, a count above 3 means at least three sightings, enough for
        // position 3.
        waitFor(() -> today.getAdapter() instanceof HeaderViewListAdapter && today.getAdapter().getCount() > 3);
        today.performItemClick(null, 3, 2); // sighting 3, another member's
        frames();
        ViewPager pager = main.findViewById(R.id.vp_sightings_detail);
        ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView().findViewById(R.id.bt_follow_up).performClick();
        click(R.id.bt_save_draft);
        click(R.id.iv_menub_button);
        click(R.id.mysightings_item);
        // Opens the draft list of My sightings, which should then hold the one saved draft.
        click(R.id.bt_button_right1);
        ListView drafts = main.findViewById(R.id.lv_draft);
        waitFor(() -> drafts.getAdapter() != null && drafts.getAdapter().getCount() == 1);
        drafts.performItemClick(null, 0, 0);
        frames();

        recreateEditor();
        click(R.id.iv_submit_button);
        // Waits for a toast, which must then carry the success text.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.ReportSuccess), ShadowToast.getTextOfLatestToast());
    }

    /** Recreates the editor on screen from its saved state, as the fragment manager does after it was destroyed. */
    private void recreateEditor() {
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment editor = fragments.findFragmentById(R.id.main_fragment_container);
        Fragment recreated = new SightingEditFragment();
        // Arguments are copied over separately, since saved state does not include them.
        recreated.setArguments(editor.getArguments());
        // Set before the fragment is added, so it starts from the editor's saved bundle and view
        // state.
        recreated.setInitialSavedState(fragments.saveFragmentInstanceState(editor));
        // commitNow swaps the fragment at once, so callers can read the new views immediately, and
        // the kept tag keeps tag lookups working.
        fragments.beginTransaction().replace(R.id.main_fragment_container, recreated, editor.getTag()).commitNow();
    }

    private void choose(int button, int item) {
        click(button);
        // Taps a list item of the choice dialog that the button opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        frames();
    }

    private static void frames() {
        // Lets work posted within the next 100 ms of simulated time run after each tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}

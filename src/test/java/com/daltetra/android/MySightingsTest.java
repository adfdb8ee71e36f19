/*
 * Checks two parts of My sightings. The member's own reports come from the server, and the first
 * one opens in the sighting editor filled from it. The Drafts page reads two drafts written
 * straight into the local "sighting_draft" table, and one of them opens in the editor.
 * openMySightings signs in, starts the main screen and goes through the main menu, waiting until
 * the drafts list view exists. names() reads each adapter row as a MySightingModel, and
 * assertEditorShows checks the editor fragment, its species, quantity and comment fields and the
 * submit button.
 */
package com.daltetra.android;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.model.SightingBirdModel;
import com.daltetra.android.model.SightingModel;
import com.daltetra.android.model.SightingUserModel;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.ui.main.SightingEditFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 15: my sightings, one of them opened in the editor; the drafts, one of them continued. */
public class MySightingsTest extends ServerTest {

    @Test
    public void ownReportOpensInTheEditor() {
        MainFragmentActivity main = openMySightings();
        ListView list = main.findViewById(R.id.lv_mysightings);
        waitFor(() -> list.getAdapter() != null);
        // This order is the server's order of the member's reports, and the first row is the one
        // clicked next.
        assertEquals(Arrays.asList("Common Crane", "White-tailed Eagle", "Bearded Reedling"), names(list.getAdapter()));
        // Position 0 is the Common Crane report named first above.
        list.performItemClick(null, 0, 0);
        // The quantity is compared as text, as the field shows it.
        assertEditorShows(main, "Common Crane", "12", "Feeding on the meadow");
    }

    @Test
    public void draftIsContinuedInTheEditor() {
        signIn(MEMBER, MEMBER_PASSWORD);
        // The drafts are stored before the main screen starts, so the Drafts page finds them when
        // it first loads.
        SightingTableManager drafts = new SightingTableManager(RuntimeEnvironment.getApplication(), "sighting_draft");
        drafts.addRowDraft(draft(3, "Great Grey Owl", 1, "Heard at dusk"));
        drafts.addRowDraft(draft(5, "Steller's Eider", 4, ""));
        MainFragmentActivity main = openMySightings();
        main.findViewById(R.id.bt_button_right1).performClick(); // Drafts
        assertEquals(main.getString(R.string.DraftsVTitle), ((TextView) main.findViewById(R.id.tv_page_title)).getText().toString());
        ListView list = main.findViewById(R.id.lv_draft);
        waitFor(() -> list.getAdapter() != null);
        List<String> names = names(list.getAdapter());
        // Checking the size together with containsAll confirms exactly these two drafts without
        // depending on the order the table returns them in.
        assertEquals(2, names.size());
        assertTrue(names.containsAll(Arrays.asList("Great Grey Owl", "Steller's Eider")));
        // The click uses the index found by name, because the test does not fix the order of the
        // drafts.
        list.performItemClick(null, names.indexOf("Great Grey Owl"), 0);
        assertEditorShows(main, "Great Grey Owl", "1", "Heard at dusk");
    }

    /** A draft as the editor's saveDraft stores it: the form's fields, the species with its shown name. */
    private static SightingModel draft(int birdId, String species, int quantity, String comment) {
        SightingModel sighting = new SightingModel();
        SightingBirdModel bird = new SightingBirdModel();
        bird.setId(birdId);
        bird.setName(species);
        sighting.setBird(bird);
        sighting.setReporter(new SightingUserModel());
        // The report time is the current moment, stored in the UTC form the model converts it to.
        sighting.setMobileReportedDate(new DateTimeModel(System.currentTimeMillis()).getUTCDateTime());
        sighting.setAdditionalInfo(comment);
        sighting.setLatitude(59.86);
        sighting.setLongitude(17.64);
        sighting.setPositionSelection(2);
        sighting.setPositionRadius(9999);
        sighting.setQuantity(quantity);
        sighting.setCircumstance(-1);
        sighting.setTrustworthy(-1);
        return sighting;
    }

    private static void assertEditorShows(MainFragmentActivity main, String species, String quantity, String comment) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // The editor only counts as open when SightingEditFragment is the fragment in the main
        // container.
        assertTrue(shown instanceof SightingEditFragment);
        assertEquals(species, ((TextView) main.findViewById(R.id.bt_edit_species)).getText().toString());
        assertEquals(quantity, ((TextView) main.findViewById(R.id.et_edit_quantity)).getText().toString());
        assertEquals(comment, ((TextView) main.findViewById(R.id.et_edit_addition_com)).getText().toString());
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.fl_submit_button).getVisibility());
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((MySightingModel) adapter.getItem(i)).getBirdSighting().getBird().getName());
        return names;
    }

    /** Signs in, starts the main screen and opens My sightings from the main menu. */
    private static MainFragmentActivity openMySightings() {
        signIn(MEMBER, MEMBER_PASSWORD);
        MainFragmentActivity main = Robolectric.setupActivity(MainFragmentActivity.class);
        main.findViewById(R.id.iv_menub_button).performClick();
        main.findViewById(R.id.mysightings_item).performClick();
        // The drafts list view only exists once My sightings is shown, so its presence marks the
        // screen as ready.
        waitFor(() -> main.findViewById(R.id.lv_draft) != null);
        return main;
    }
}

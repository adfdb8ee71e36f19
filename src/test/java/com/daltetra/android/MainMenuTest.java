/*
 * Signs in and starts the main screen. For each of six menu items in turn, it opens the menu with
 * the bottom bar's menu button, waits for MainMenuFragment, clicks the item and waits for the
 * matching screen. The items and screens arrays pair up by index, so both must keep the same
 * length and order. current() reads whatever fragment sits in the main container. After the last
 * item, the report editor, the submit button must be visible.
 */
package com.daltetra.android;

import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.daltetra.android.ui.main.AdminMessageListFragment;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.ui.main.MainMenuFragment;
import com.daltetra.android.ui.main.MySightingMainFragment;
import com.daltetra.android.ui.main.ProfileFragment;
import com.daltetra.android.ui.main.SettingsFragment;
import com.daltetra.android.ui.main.SightingEditFragment;
import com.daltetra.android.ui.main.SightingMainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the main menu, opened from the bottom bar, opens each item's screen. */
public class MainMenuTest extends ServerTest {

    @Test
    public void eachItemOpensItsScreen() {
        signIn(MEMBER, MEMBER_PASSWORD);
        RoboCursor soundTitle = new RoboCursor();
        soundTitle.setColumnNames(Collections.singletonList(MediaStore.Audio.Media.TITLE));
        soundTitle.setResults(new Object[][]{{"Chime"}});
        // From here on, every content query of the app gets this one-row cursor with a single
        // audio title column.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(soundTitle);
        MainFragmentActivity activity = Robolectric.setupActivity(MainFragmentActivity.class);
        int[] items = {R.id.profile_item, R.id.messages_item, R.id.settings_item, R.id.mysightings_item,
                R.id.sightings_item, R.id.report_item};
        Class<?>[] screens = {ProfileFragment.class, AdminMessageListFragment.class, SettingsFragment.class,
                MySightingMainFragment.class, SightingMainFragment.class, SightingEditFragment.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(R.id.iv_menub_button).performClick();
            // Reopening the menu for each item makes every item start from the menu itself and not
            // from the screen the previous item opened.
            waitFor(() -> current(activity) instanceof MainMenuFragment);
            activity.findViewById(items[i]).performClick();
            // Copied into a local so the lambda below captures a fixed value while i keeps
            // changing.
            Class<?> screen = screens[i];
            waitFor(() -> screen.isInstance(current(activity)));
        }
        // The loop ends on the report editor, whose submit button is checked here.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_submit_button).getVisibility());
    }

    private static Fragment current(MainFragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }
}

/*
 * Builds every activity the manifest declares with one shared intent of caller extras, then walks
 * the main screen from that loop through its menu, messages, profile, settings, my sightings and
 * report screens. It also checks three rules. RestClient.restGet gives null when nothing listens
 * on the port. LogoutHelper.ForceLogout, called off the main thread, finishes the main screen,
 * clears the token and the local sightings, and opens login. Comments sort by date, and the
 * comment table keeps whether the current user wrote each one. settle() waits on AsyncTask's pool,
 * and shows() settles before checking the main container.
 */
package com.daltetra.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.daltetra.android.database.CommentTableManager;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.http.RestClient;
import com.daltetra.android.model.CommentModel;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.ui.main.AdminMessageListFragment;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.ui.main.MainMenuFragment;
import com.daltetra.android.ui.main.MySightingMainFragment;
import com.daltetra.android.ui.main.ProfileFragment;
import com.daltetra.android.ui.main.SettingsFragment;
import com.daltetra.android.ui.main.SightingEditFragment;
import com.daltetra.android.ui.main.SightingMainFragment;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.utils.PreferencesUtils;
import com.daltetra.android.widget.LogoutHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: every screen starts with its classes and resources; the rules of the classes written for it. */
public class NewClassesTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("unchecked")
    public void everyActivityAndMainScreenOpens() throws Exception {
        signIn(MEMBER, MEMBER_PASSWORD);
        // the extras the activities' callers give
        Intent intent = new Intent().putExtra("soundSetting", "notification_sound").putExtra("countryid", 1)
                .putExtra("groupMode", true).putExtra("regionid", 11).putExtra("sightingId", 1).putExtra("speciesName", "Common Crane");
        MainFragmentActivity main = null;
        // The activity list comes from the package manager, so any activity added to the manifest
        // is built and set up here as well.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Every activity gets the same intent; the unchecked cast works because each manifest
            // entry names an Activity class.
            Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(info.name), intent).setup().get();
            // If the manifest declared no MainFragmentActivity, main would stay null and the
            // checks below would throw.
            if (activity instanceof MainFragmentActivity)
                main = (MainFragmentActivity) activity;
        }
        // Lets the work the activities started on AsyncTask's pool finish before the main screen
        // is checked.
        settle();
        assertTrue(current(main) instanceof SightingMainFragment);
        main.findViewById(R.id.iv_menub_button).performClick();
        shows(main, MainMenuFragment.class);
        main.findViewById(R.id.iv_mail_button).performClick();
        shows(main, AdminMessageListFragment.class);
        // Profile, settings and my sightings are opened directly with the tags "3", "4" and "6"
        // and not through the menu.
        main.openNewFragment(new ProfileFragment(), "3");
        shows(main, ProfileFragment.class);
        main.openNewFragment(new SettingsFragment(), "4");
        shows(main, SettingsFragment.class);
        main.openNewFragment(new MySightingMainFragment(), "6");
        shows(main, MySightingMainFragment.class);
        main.findViewById(R.id.iv_report_button).performClick();
        shows(main, SightingEditFragment.class);
    }

    @Test
    public void restClientGivesNullOnRefusedConnection() throws Exception {
        int closedPort;
        // Binding port 0 lets the system choose a free port. Closing the socket at once leaves
        // that port with no listener, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(RestClient.restGet("http://localhost:" + closedPort + "/Mobile/MobileUser/Login", null, null));
    }

    @Test
    public void forcedLogoutClosesMainScreenClearsSessionAndOpensLogin() throws Exception {
        signIn(MEMBER, MEMBER_PASSWORD);
        MainFragmentActivity main = Robolectric.setupActivity(MainFragmentActivity.class);
        SightingTableManager sightings = new SightingTableManager(app, "sighting");
        // Waits until the main screen has stored sightings locally, so that the logout's clearing
        // of the table can be seen.
        waitFor(() -> sightings.getRowCount() > 0);
        settle();
        // as a parser on a worker thread does on a reply of Type 3
        Thread parser = new Thread(() -> LogoutHelper.ForceLogout(main));
        parser.start();
        // join only waits for the worker thread itself; waitFor below then runs the main looper
        // until the main screen is finishing.
        parser.join();
        waitFor(main::isFinishing);
        assertEquals("", MyUrls.TOKEN);
        assertEquals("", new PreferencesUtils(app).readTokenFromSharedPreferences());
        assertEquals(0, sightings.getRowCount());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commentsSortByDateAndKeepWhetherTheUserWroteThem() {
        // The comment with the later date, 2000 ms, comes first in the array, so sorting must move
        // id 2, at 1000 ms, to the front.
        CommentModel[] comments = {comment(1, 2000, true), comment(2, 1000, false)};
        Arrays.sort(comments);
        assertEquals(2, comments[0].getId());
        CommentTableManager table = new CommentTableManager(app);
        for (CommentModel comment : comments)
            table.addComment(comment, 7);
        List<CommentModel> stored = table.getCommentsBySightingId(7);
        // The rows are expected back in the order they were added. The first is id 2, not written
        // by the user, and the second is id 1, written by them.
        assertFalse(stored.get(0).isCommentator());
        assertTrue(stored.get(1).isCommentator());
    }

    private static CommentModel comment(int id, long time, boolean mine) {
        CommentModel comment = new CommentModel();
        comment.setId(id);
        comment.setText("text");
        comment.setUsername("user");
        comment.setDate(new DateTimeModel(time));
        comment.setCurrentUser(mine);
        return comment;
    }

    private static void shows(MainFragmentActivity main, Class<? extends Fragment> screen) {
        settle();
        assertTrue(screen.isInstance(current(main)));
        // isShown also requires every ancestor to be visible, so this checks that the screen is
        // really on display and not just attached.
        assertTrue(current(main).getView().isShown());
    }

    private static Fragment current(MainFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** Runs the main looper until the app's worker threads have been quiet for half a second (at most a minute). */
    private static void settle() {
        ThreadPoolExecutor workers = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 60000;
        // quiet counts checks in a row with no active worker and an empty queue, and any busy
        // check resets it to 0. Ten quiet checks, 50 ms apart, end the loop after about half a
        // second.
        for (int quiet = 0; quiet < 10; quiet = workers.getActiveCount() > 0 || !workers.getQueue().isEmpty() ? 0 : quiet + 1) {
            // Fails the test if the pool has not gone quiet within one minute.
            assertTrue("the app stayed busy", System.currentTimeMillis() < end);
            long next = System.currentTimeMillis() + 50;
            // The 50 ms pause goes through waitFor so the main looper keeps running while the test
            // waits.
            waitFor(() -> System.currentTimeMillis() >= next);
        }
    }
}

package com.daltetra.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.daltetra.android.database.CustomSQLiteOpenHelper;
import com.daltetra.android.push.FcmService;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.utils.PreferencesUtils;
import com.google.firebase.provider.FirebaseInitProvider;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the replacement sighting service: each test class gets
 * a fresh server (stubs/server/server.py on 127.0.0.1:443, seeded from seed.json), reached through
 * the hosts file and truststore that surefire's argLine names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected static final String MEMBER = "member@club.example", MEMBER_PASSWORD = "secret1";
    protected static final String ADMIN = "admin@club.example", ADMIN_PASSWORD = "secret2";

    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/server/server.py")
                .redirectErrorStream(true).redirectOutput(new File(System.getProperty("buildDirectory"), "server.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        fail("the sighting service did not start, see target/server.log");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /**
     * What a device gives and the host does not: a fresh database helper for each test's data folder,
     * network type names (the app reads them), a playable sound for any ringtone, and the app's start:
     * Android creates Firebase's provider, which hands its new token to the app's service, and runs it.
     */
    @Before
    public void setUpHost() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.buildService(FcmService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        ReflectionHelpers.setStaticField(CustomSQLiteOpenHelper.class, "instance", null);
        for (NetworkInfo info : RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getAllNetworkInfo())
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Lets the app's worker threads and their results finish here, not in the next test's host. */
    @After
    public void finishAppWork() {
        ThreadPoolExecutor workers = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> {
            if (workers.getActiveCount() > 0 || !workers.getQueue().isEmpty()) return false;
            shadowOf(Looper.getMainLooper()).idle();
            return workers.getActiveCount() == 0 && workers.getQueue().isEmpty();
        });
    }

    /** Stores the session as LoginActivity does after a successful log-in. */
    protected static void signIn(String email, String password) {
        Context app = RuntimeEnvironment.getApplication();
        new PreferencesUtils(app).saveTokenToSharedPreferences(email, password, app);
        ((ApplicationEx) app).setTokenInMyUrls();
    }

    /** Runs the next service the app started, as Android would. */
    protected static void runStartedService(Class<? extends IntentService> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    /** The lines of the server's log that start with the text. */
    protected static long serverLogLines(String start) {
        try {
            return Files.readAllLines(Paths.get(System.getProperty("buildDirectory"), "server.log")).stream()
                    .filter(line -> line.startsWith(start)).count();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and lets the app's worker threads go on until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Taps a row of the Today list and returns the detail page it opens. */
    protected static View openTodayRow(MainFragmentActivity main, int row) {
        ListView[] today = new ListView[1];
        waitFor(() -> {
            for (Fragment day : main.getSupportFragmentManager().findFragmentByTag("1").getChildFragmentManager().getFragments())
                if (day.getArguments().getInt("mtag") == 0 && day.getView() != null)
                    today[0] = ((PullToRefreshListView) day.getView().findViewById(R.id.lv_sightings)).getRefreshableView();
            return today[0] != null && today[0].getAdapter() != null
                    && ((HeaderViewListAdapter) today[0].getAdapter()).getWrappedAdapter().getCount() > row;
        });
        today[0].performItemClick(null, row + 1, 0); // position 0 is the pull-to-refresh header
        View[] page = new View[1];
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("1.1").getChildFragmentManager().getFragments())
                if (f.getArguments().getInt("position") == row && f.getView() != null)
                    page[0] = f.getView();
            return page[0] != null;
        });
        return page[0];
    }
}

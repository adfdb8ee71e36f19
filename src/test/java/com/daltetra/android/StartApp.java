package com.daltetra.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher activity (the manifest also
 * names the application class), against the sighting service started apart (README), and prints the
 * screen it reaches. With -Dlogin=email:password it then logs in and prints the main screen.
 * Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {

    @Test
    public void start() {
        // Robolectric's networks carry no type name; a device's say WIFI or MOBILE, which the app reads.
        for (NetworkInfo network : RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getAllNetworkInfo())
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        Activity screen = show(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        String login = System.getProperty("login");
        if (login != null) {
            ((EditText) screen.findViewById(R.id.et_login_useremail)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) screen.findViewById(R.id.et_login_password)).setText(login.substring(login.indexOf(':') + 1));
            screen.findViewById(R.id.bt_login).performClick();
            waitIdle();
            show(shadowOf(screen).getNextStartedActivity());
        }
    }

    /** Starts the activity the intent names and waits; prints it, or goes on to the one it opened and finished for. */
    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(
                    RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        waitIdle();
        if (activity.isFinishing())
            return show(shadowOf(activity).getNextStartedActivity());
        System.out.println("Screen: " + type.getName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    /** Runs the main looper until the app's worker threads have been quiet for a second (at most 30 s). */
    private static void waitIdle() {
        ThreadPoolExecutor workers = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long quietSince = System.currentTimeMillis();
        for (long end = quietSince + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (workers.getActiveCount() > 0 || !workers.getQueue().isEmpty())
                quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 1000)
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

package com.daltetra.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.daltetra.android.LoginActivity;
import com.daltetra.android.http.RestClient;
import com.daltetra.android.utils.MyConstant;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.utils.PreferencesUtils;

/**
 * The server ended the session (a reply of Type 3): log out as Settings does and go back to the
 * login screen.
 */
public class LogoutHelper {

    /**
     * May be called from worker threads, with a null activity (a detached fragment), and by
     * several tasks at once (the three day pages). Only the call that still finds a stored token
     * does the work; the others return.
     */
    public static void ForceLogout(final Activity activity) {
        final Context context = activity != null ? activity.getApplicationContext() : RestClient.context;
        if (context == null)
            return;

        synchronized (LogoutHelper.class) {
            PreferencesUtils preferencesUtils = new PreferencesUtils(context);
            if (preferencesUtils.readTokenFromSharedPreferences().length() == 0)
                return;
            // Local data and the token are cleared first, as the Settings log-out does.
            preferencesUtils.cleanDatabase();
            preferencesUtils.clearTokenInSharedPreferences();
            MyUrls.TOKEN = "";
        }

        // On the login screen itself the user simply stays there.
        if (activity instanceof LoginActivity)
            return;

        Runnable openLogin = new Runnable() {
            @Override
            public void run() {
                // MainFragmentActivity's receiver finishes the main screen.
                context.sendBroadcast(new Intent(MyConstant.BROADCAST_CLOSE).setPackage(context.getPackageName()));
                // Started from the application context, so it needs a new task; clearing the task
                // also closes any screen still open above the main screen.
                Intent intent = new Intent(context, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            openLogin.run();
        else
            new Handler(Looper.getMainLooper()).post(openLogin);
    }
}

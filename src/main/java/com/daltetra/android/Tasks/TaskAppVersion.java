/*
 * Runs a version check off the main thread and offers the user an update dialog when the check
 * comes back false. The constructor stores the version string and a weak reference to the
 * activity. doInBackground passes that string to APIConnector.GetLatestAppVersion. onPostExecute
 * runs on the main thread and shows the dialog only if the activity is still alive and not
 * finishing. Choosing Update opens the app's store page, preferring the Play Store app and falling
 * back to the web page.
 */
package com.daltetra.android.Tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.daltetra.android.R;
import com.daltetra.android.http.APIConnector;

import java.lang.ref.WeakReference;
import java.util.List;

public class TaskAppVersion extends AsyncTask<Void, Void, Boolean> {

    private String AppVersion;
    /**
     * Held weakly so a pending task does not keep a closed activity in memory; every use goes
     * through get().
     */
    private WeakReference<Activity> activityWeakReference;

    public TaskAppVersion(String AppVersion, Activity activity) {
        this.AppVersion = AppVersion;
        this.activityWeakReference = new WeakReference<>(activity);
    }

    /**
     * Resolves the market: URI against installed apps first. If one of the matching activities
     * belongs to the Play Store package, the intent is pinned to that component and started, and
     * the method returns. Otherwise the same package page is opened through the https store URL in
     * whatever handles it.
     */
    private void openGooglePlayStore() {
        final String appPackageName = activityWeakReference.get().getPackageName();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        final List<ResolveInfo> otherApps = activityWeakReference.get().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                final ComponentName otherAppActivity = new ComponentName(otherApp.activityInfo.applicationInfo.packageName, otherApp.activityInfo.name);
                // NEW_TASK with RESET_TASK_IF_NEEDED and CLEAR_TOP launch the store in its own
                // task rather than on top of this app's back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(otherAppActivity);
                activityWeakReference.get().startActivity(intent);
                return;
            }
        }
        final Intent anotherIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        activityWeakReference.get().startActivity(anotherIntent);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return APIConnector.GetLatestAppVersion(AppVersion);
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // Only a false result triggers the prompt; a true result shows nothing.
        if (!result)
            if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activityWeakReference.get());
                builder.setTitle(R.string.Update)
                        .setMessage(R.string.NeedToUpdate)
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .setPositiveButton(R.string.Update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Runs on the main thread from the dialog, while the activity that
                                // showed the dialog is still open.
                                openGooglePlayStore();
                            }
                        }).show();
            }

    }
}

/*
 * Registers this device's stored FCM token with the server on a worker thread. onHandleIntent
 * reads the token kept by FcmService, sends it through APIConnector.registerDevice with the
 * Android ID and app version, then sets the sent-to-server flag; with no token the flag is set
 * false and nothing is sent. A successful send also turns push on in FCMMessaging.
 * LocalBroadcastManager listeners always receive REGISTRATION_COMPLETE at the end, preceded by
 * GCM_ERROR when an exception occurred.
 */
package com.daltetra.android.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.DeviceModel;

public class RegistrationIntentService extends IntentService{

    private static final String TAG = "RegIntentService";

    private SharedPreferences sharedPreferences;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sharedPreferences = getSharedPreferences("_", MODE_PRIVATE);
        try {
            String token = FcmService.getStoredToken(this);

            if (token != null) {
                sendRegistrationToServer(token);
                // Reached only when sendRegistrationToServer returns without throwing.
                FcmService.setIsSentToServer(this, true);
            }
            else
                FcmService.setIsSentToServer(this, false);

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Same "_" file and key as FcmService.setIsSentToServer, so this marks the token as
            // not sent.
            sharedPreferences.edit().putBoolean(FCMPreferences.SENT_TOKEN_TO_SERVER,false).apply();
            sendRefreshBroadcast(FCMPreferences.GCM_ERROR, e.getMessage());
        }
        // Sent after the error broadcast too, so a failed run emits GCM_ERROR and then
        // REGISTRATION_COMPLETE.
        sendRefreshBroadcast(FCMPreferences.REGISTRATION_COMPLETE, "");
    }

    private void sendRegistrationToServer(String token) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        DeviceModel model = new DeviceModel();

        String androidId = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);

        //get AppVersion
        String appVersion=null;
        // If the package lookup fails, appVersion stays null and the model receives null.
        try {

            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            Log.d(TAG, "sendRegistrationToServer: "+nameNotFound.toString());
        }

        model.setDeviceType(2);
        model.setPushEnabled(1);
        model.setuID(androidId);
        model.setCallbackAddress(token);
        model.setAppVersion(appVersion);

        APIConnector.registerDevice(model);


        // Stores "enabled" so FcmService registers again on later token refreshes, then rewrites
        // the token just sent.
        FCMMessaging.SetPush(this.getApplication(),true);
        FcmService.setToken(this, token);
    }

    private void sendRefreshBroadcast(String key, String errorId) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent().setAction(key).putExtra("errorid", errorId));
    }
}

/*
 * Tells the server to stop pushing to this device, on a worker thread. It sends the stored token
 * with push enabled set to 0 through APIConnector.unregisterDevice, then clears the push switch
 * and the sent-to-server flag. The token itself stays in the "_" file. Listeners always get
 * UNREGISTRATION_COMPLETE, preceded by GCM_ERROR on an exception.
 */
package com.daltetra.android.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.DeviceModel;

public class UnregistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public UnregistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {



        SharedPreferences sharedPreferences = getSharedPreferences("_", MODE_PRIVATE);
        // Defaults to an empty string rather than null, so the model is still built when no token
        // was stored.
        String token = sharedPreferences.getString(FCMPreferences.GCM_CALLBACK_ADDRESS, "");

        try {


            DeviceModel model = new DeviceModel();

            String androidId = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);

            //get AppVersion
            String appVersion=null;
            try {

                PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException nameNotFound) {
                Log.d(TAG, "onHandleIntent: "+nameNotFound.toString());
            }

            model.setDeviceType(2);
            model.setPushEnabled(0);
            model.setuID(androidId);
            model.setCallbackAddress(token);
            model.setAppVersion(appVersion);

            APIConnector.unregisterDevice(model, false);

            // Clearing the switch stops FcmService from registering again on later token
            // refreshes; on an exception both the switch and the flag keep their old values.
            FCMMessaging.SetPush(getApplication(), false);
            sharedPreferences.edit().putBoolean(FCMPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        } catch (Exception e) {
            sendRefreshBroadcast(FCMPreferences.GCM_ERROR, e.getMessage());
        }
        sendRefreshBroadcast(FCMPreferences.UNREGISTRATION_COMPLETE, "");
    }
    private void sendRefreshBroadcast(String key, String errorId) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent().setAction(key).putExtra("errorid", errorId));
    }

}

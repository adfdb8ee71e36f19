/*
 * Static pass-throughs that forward permission checks, permission requests, broadcast receiver
 * registration and notification channel creation to the matching platform calls. Callers reach
 * these API-level-dependent methods through this one class and get back exactly what the platform
 * returns.
 */
package com.daltetra.android.utils;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.daltetra.android.images.CameraActivity;
import com.daltetra.android.soundrecording.SoundRecorderActivity;
import com.daltetra.android.ui.main.MainFragmentActivity;

/**
 * Wrappers around Android API-level-dependent calls.
 */
@SuppressWarnings("ALL")
public final class ApiModelHelper {

    /**
     * Returns the platform result, PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, for the
     * given activity.
     */
    public static int checkPermission(CameraActivity cameraActivity, String requiredPermission) {
        return cameraActivity.checkSelfPermission(requiredPermission);
    }

    public static int checkPermission(SoundRecorderActivity soundRecorderActivity, String requiredPermission) {
        return soundRecorderActivity.checkSelfPermission(requiredPermission);
    }

    public static void requestPermissions(CameraActivity cameraActivity, String[] requiredPermissions, int requestCode) {
        cameraActivity.requestPermissions(requiredPermissions, requestCode);
    }

    /**
     * The returned Intent is the first sticky broadcast matching the filter, or null when there is
     * none.
     */
    public static Intent registerReceiver(MainFragmentActivity mainFragmentActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int receiverFlags) {
        return mainFragmentActivity.registerReceiver(broadcastReceiver, intentFilter, receiverFlags);
    }

    /**
     * Only builds the channel object; it still has to be passed to NotificationManager before it
     * has any effect.
     */
    public static NotificationChannel createNotificationChannel(String NOTIFICATION_CHANNEL_ID, CharSequence name, int importance) {
        return new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
    }
}

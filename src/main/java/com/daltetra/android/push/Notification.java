/*
 * Turns an FCM data map into a system notification that opens MainFragmentActivity when tapped.
 * The sound comes from the user's preference, falling back to the default notification tone, and
 * the "alert" value supplies title and text.
 */
package com.daltetra.android.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.daltetra.android.R;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.utils.PreferencesUtils;

import java.util.Map;

public class Notification {

    public static void display(Map<String, String> msg, Context context) {


        Intent intent = new Intent(context, MainFragmentActivity.class);

        // If MainFragmentActivity is already in the task, the activities above it are closed
        // rather than a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the tap fire this intent only once.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                0
                        | PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_ONE_SHOT);

        PreferencesUtils preferencesUtils = new PreferencesUtils(context);
        String nSound = preferencesUtils.getNotificationSoundFromSharedPreferences();
        Uri notificationSound = Uri.parse(nSound);
        // When the stored sound parses to Uri.EMPTY, the system default notification sound is used
        // instead.
        if (Uri.EMPTY.equals(notificationSound)) {
            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // "title, text" in the alert field; a push without one (no data, or other keys) shows nothing
        String alert = msg.get("alert");
        if (alert == null) return;
        // Limit 2 splits at the first ", " only: "A, B, C" gives title "A" and text "B, C"; with
        // no separator the whole value becomes the title and no text is set.
        String[] header = alert.split(", ", 2);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ba_sighting")
            .setContentTitle(header[0])
            .setLights(Color.argb(255, 255, 106, 0), 1000, 500)
            .setAutoCancel(true)
            .setSound(notificationSound)
            .setContentIntent(pi);

        builder.setSmallIcon(R.drawable.ic_notify_trans);
        builder.setColor(Color.argb(255, 255, 106, 0));

        if (header.length > 1) builder.setContentText(header[1]);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0, so each new notification replaces the one still shown.
        notificationManager.notify(0, builder.build());
    }
}

/*
 * Pairs a display name with a playable sound Uri and builds a fixed list of selectable sounds. The
 * list holds the system default notification sound first, then seven sounds bundled as raw app
 * resources. On Android O and later the first label comes from the sound of the ba_sighting
 * notification channel, read through the content resolver, with a ringtone title as fallback.
 * Older versions use a string resource. getName maps a stored Uri string back to its label by
 * building the list again.
 */
package com.daltetra.android.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.daltetra.android.R;

public final class RingtoneObject {
	public String name; // ring name (for chooser user)
	public Uri uri; // path to play

	public RingtoneObject(String name, Uri uri) {
		this.name = name;
		this.uri = uri;
	}

	@Override
	public String toString() {
		// A null name gives an empty label instead of null.
		if (name == null)
			return "";
		
		return name;
	}

	public static RingtoneObject[] getAlarms(Context context) {
		String defName;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = manager.getNotificationChannel("ba_sighting");
			// Only the label comes from the channel's sound; the Uri of the first entry below is
			// still the system default notification Uri.
			Uri notificationUri = channel.getSound();
			ContentResolver cr = context.getContentResolver();

			Cursor cursor = null;
			String[] projection = { MediaStore.MediaColumns.TITLE };
			// The query can throw for a Uri the resolver cannot serve; the cursor then stays null
			// and the Ringtone title path is taken.
			try {
				cursor = cr.query(notificationUri, projection, null, null, null);
			} catch (Exception ex) {
				Log.d("soundErr", "Cursor null: " + ex.getMessage());
				cursor = null;
			}

			if (cursor != null) {
				// The cursor is closed in both branches, and an empty result gives an empty label.
				if (cursor.moveToFirst()) {
					defName = cursor.getString(0);
					cursor.close();
				} else {
					defName = "";
					cursor.close();
				}
			} else {
				Ringtone r = RingtoneManager.getRingtone(context, notificationUri);
				if (r != null) {
					defName = r.getTitle(context);
				} else {
					// fall back to the default ringtone title
					r = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
					defName = r.getTitle(context);
				}
			}
		} else {
			defName = context.getResources().getString(R.string.Default);
		}

		String sound  = context.getResources().getString(R.string.Sound);

		// Index 0 is always the default entry, and indexes 1 to 7 are the bundled sounds, labelled
		// with the Sound string plus their number.
		return new RingtoneObject[] {
				new RingtoneObject(defName,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),

				new RingtoneObject(sound + " 1", Uri.parse("android.resource://com.daltetra.android/" + R.raw.sound01)),
				new RingtoneObject(sound + " 2", Uri.parse("android.resource://com.daltetra.android/" + R.raw.sound02)),
				new RingtoneObject(sound + " 3", Uri.parse("android.resource://com.daltetra.android/" + R.raw.sound03)),
				new RingtoneObject(sound + " 4", Uri.parse("android.resource://com.daltetra.android/" + R.raw.sound04)),
				new RingtoneObject(sound + " 5", Uri.parse("android.resource://com.daltetra.android/" + R.raw.sound05)),
				new RingtoneObject(sound + " 6", Uri.parse("android.resource://com.daltetra.android/" + R.raw.sound06)),
				new RingtoneObject(sound + " 7", Uri.parse("android.resource://com.daltetra.android/" + R.raw.sound07)),
		};
	}

	public static String getName(String uri, Context context) {

		// Builds the whole list on every call, including the channel lookup on O and later, then
		// compares Uri strings exactly; if no entry matches, an empty string is returned.
		RingtoneObject[] alarmSounds = getAlarms(context);
		for (RingtoneObject ring : alarmSounds) {
			if (ring.uri.toString().equals(uri)) {
				return ring.name;
			}
		}

		return "";
	}
}

/*
 * Copies seven bundled raw sounds onto external storage on a background thread and registers each
 * one in the MediaStore as an alarm sound. installToStorage puts the context in a static field and
 * starts a thread running the shared Runnable. The Runnable needs that field set before it runs
 * and clears it when it finishes. The copied-ringtones preference flag is written only when all
 * seven copies succeed; otherwise the flag is left untouched.
 */
package com.daltetra.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.daltetra.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyNotificationSounds {
	private static final String tag = "BA_NotificationSounds";
	/**
	 * Shared between installToStorage and the worker thread; null means no install is pending, and
	 * run() then returns early.
	 */
	private static Context sContext;
	// Copies the bundled sounds from /res/raw to storage and registers them
	// as alarm sounds in the MediaStore
	private static Runnable runnable = new Runnable() {
		@Override
		public void run() {

			if (sContext == null) {
				Log.d(tag, "sContext must be set before calling run()");
				return;
			}

			// Every copy is attempted even if an earlier one failed, because the results are
			// combined only afterwards; each title is the localized Sound string plus a number,
			// such as "Sound 3".
			boolean ok0 = copyRawFile(R.raw.sound01, sContext.getString(R.string.Sound)+" 1");
			boolean ok1 = copyRawFile(R.raw.sound02, sContext.getString(R.string.Sound)+" 2");
			boolean ok2 = copyRawFile(R.raw.sound03, sContext.getString(R.string.Sound)+" 3");
			boolean ok3 = copyRawFile(R.raw.sound04, sContext.getString(R.string.Sound)+" 4");
			boolean ok4 = copyRawFile(R.raw.sound05, sContext.getString(R.string.Sound)+" 5");
			boolean ok5 = copyRawFile(R.raw.sound06, sContext.getString(R.string.Sound)+" 6");
			boolean ok6 = copyRawFile(R.raw.sound07, sContext.getString(R.string.Sound)+" 7");

			if (ok0 && ok1 && ok2 && ok3 && ok4 && ok5 && ok6) {
				PreferenceManager.getDefaultSharedPreferences(sContext).edit().putBoolean(MyPreferences.PREF_KEY_RINGTONES_COPIED, true)
						.apply();
			}

			sContext = null;
		}

		private boolean copyRawFile(int raw, String name) {

			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// sdcard not available
				return false;
			}

			// The public Alarms folder of the external storage checked above: the sounds are
			// registered as alarm sounds.
			File resources = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
			
			// The mkdirs result is not checked; if the folder cannot be made, opening the output
			// stream below throws and the catch returns false.
			resources.mkdirs();

			// The file takes the resource's entry name, so R.raw.sound01 becomes sound01.wav; an
			// existing file with that name is overwritten.
			String fileFileName = sContext.getResources().getResourceEntryName(raw) + ".wav";
			File file = new File(resources, fileFileName);
			InputStream in = null;
			FileOutputStream out = null;

			boolean ok = false;

			try {
				in = sContext.getResources().openRawResource(raw);
				out = new FileOutputStream(file);
				byte[] buff = new byte[1024];
				int read = 0;
				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}

				String absolutePath = file.getAbsolutePath();

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, absolutePath);
				values.put(MediaStore.MediaColumns.TITLE, name);
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

				Uri installPath = MediaStore.Audio.Media.getContentUriForPath(absolutePath);
				// Removes any MediaStore row that already points at this path before inserting, so
				// repeated installs don't pile up duplicate entries.
				sContext.getContentResolver().delete(installPath, MediaStore.MediaColumns.DATA + "=\"" + absolutePath + "\"", null);

				Uri uri = sContext.getContentResolver().insert(installPath, values);
				// Asks the media scanner to index the new file; the null callback means no
				// completion is reported.
				MediaScannerConnection.scanFile(sContext, new String[] { absolutePath }, new String[] { "audio/wav" }, null);

				Log.d(tag, "Copied notification sound " + name + " to " + absolutePath);
				Log.d(tag, "ID is " + uri);

				ok = true;
			} catch (Exception ex) {
				Log.d(tag, "Error writing " + fileFileName, ex);
				ok = false;
			} finally {
				// Close failures are caught here so they cannot change the result already held in
				// ok.
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {

				}
			}
			return ok;
		};
	};

	/**
	 * Returns at once while the copy runs on a new thread, so callers learn of success only
	 * through the copied-ringtones preference flag.
	 */
	public static void installToStorage(Context context) {
		sContext = context;
		new Thread(runnable).start();
	}

}

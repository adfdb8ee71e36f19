/*
 * Lets the user pick an audio file through the system chooser and returns it to the caller.
 * onCreate opens the picker at once; onActivityResult puts the picked Uri and, when MediaStore can
 * resolve it, the file name into the same intent and finishes.
 */
package com.daltetra.android.soundrecording;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

public class SoundGalleryActivity extends Activity
{
	private Intent intent;
	private final String mimeType="audio/*";
	private static final int SELECT_RECORDING = 5;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath());
		intent = new Intent();
		intent.setDataAndType(uri, mimeType);
		intent.setAction(Intent.ACTION_GET_CONTENT);

		// Request code 5 identifies this pick when the result comes back.
		startActivityForResult(Intent.createChooser(intent, ""), SELECT_RECORDING);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or unmatched results finish without setResult, so the caller sees
		// RESULT_CANCELED.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == SELECT_RECORDING)
			{
				try
				{
					Uri uri = data.getData();
					// The result reuses the launching intent, so it still carries
					// ACTION_GET_CONTENT and the storage Uri and type set in onCreate.
					intent.putExtra("GALLERY_FILE_PATH", uri);
					String path = getRealPathFromURI(getApplicationContext(), uri);

					if (path != null) {
						// The name is the last path segment: a path ending in "/Music/bird.mp3"
						// gives "bird.mp3".
						String[] segments = path.split("/");
						String fileName = segments[segments.length - 1];
						intent.putExtra("GALLERY_FILE_NAME", fileName);
					}

					setResult(RESULT_OK, intent);
				} catch (Exception e)
				{
					// A failure here, such as null data, leaves no result set, so the caller sees
					// RESULT_CANCELED.
					e.printStackTrace();
				}
			}
		}

		finish();
	}

	/**
	 * Reads the DATA column of the first row, or returns null when the query yields no cursor, no
	 * row or no DATA column (a provider other than MediaStore).
	 */
	private String getRealPathFromURI(Context context, Uri contentUri)
	{
		String[] projection = {MediaStore.Audio.Media.DATA};
		CursorLoader loader = new CursorLoader(context, contentUri, projection, null, null, null);
		// loadInBackground is called directly, so the query runs on the calling thread.
		Cursor cursor = loader.loadInBackground();

		if (cursor == null)
		{
			return null;
		}

		int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		boolean found = cursor.moveToFirst() && columnIndex >= 0;

		String result = found ? cursor.getString(columnIndex) : null;

		cursor.close();

		return result;
	}
}

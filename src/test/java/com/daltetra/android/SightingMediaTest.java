/*
 * Two tests open a sighting's media from today's list: row 0's picture in ViewImageActivity and
 * row 1's sound in PlaySoundActivity, each built from the intent the main screen started. The
 * picture test pinches the image and reads the scale off the image matrix, then saves it and reads
 * the saved bytes back through MediaStore. The sound test toggles play and pause through the
 * MediaPlayer taken from the activity, stops it, then saves and reads the file back. The helpers
 * build multi-pointer touch events, read the matrix scale and open the first item of a MediaStore
 * collection.
 */
package com.daltetra.android;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Button;

import com.daltetra.android.images.TouchImageView;
import com.daltetra.android.images.ViewImageActivity;
import com.daltetra.android.soundrecording.PlaySoundActivity;
import com.daltetra.android.ui.main.MainFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: a sighting's picture, viewed, zoomed and saved, and its sound, played, paused, stopped and saved. */
public class SightingMediaTest extends ServerTest {

    @Test
    public void pictureIsShownZoomedAndSaved() throws IOException {
        MainFragmentActivity main = start();
        openTodayRow(main, 0).findViewById(R.id.bt_show_picture).performClick(); // Common Crane has a picture
        // Robolectric records started activities without running them, so the recorded intent is
        // replayed into a new ViewImageActivity.
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TouchImageView picture = viewer.findViewById(R.id.iv_show_picture);
        // The picture loads in the background, so the matrix is only meaningful once a drawable is
        // set.
        waitFor(() -> picture.getDrawable() != null);
        float fitted = scale(picture);
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 100));
        // The pointer index 1 is shifted into the action's index bits, so this is the second
        // finger going down.
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 100, 260, 300));
        // The fingers are 240 apart in x and in y here; at the next move they are 480 apart in
        // both, twice the span, so the scale doubles from the fitted one.
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 80, 280, 320)); // the pinch starts
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -80, -40, 400, 440)); // twice as wide
        // A tolerance of 0.01 allows for float rounding in the matrix.
        assertEquals(2 * fitted, scale(picture), 0.01);

        viewer.findViewById(R.id.bt_button_save_image).performClick();
        // Saving finishes later, so the test waits for its toast; String.valueOf turns a missing
        // toast into "null" instead of throwing.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Image saved!"));
        assertEquals("\u0089PNG", new String(saved(viewer, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Test
    public void soundPlaysPausesStopsAndIsSaved() throws IOException {
        MainFragmentActivity main = start();
        openTodayRow(main, 1).findViewById(R.id.bt_play_sound).performClick(); // Eurasian Hoopoe has a sound
        PlaySoundActivity player = Robolectric.buildActivity(PlaySoundActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Button play = player.findViewById(R.id.bt_play_sound);
        // The private field is read by reflection, so this breaks if the field is renamed.
        MediaPlayer media = ReflectionHelpers.getField(player, "mediaPlayer");
        // Playback starts by itself once the sound has loaded, and the button then offers Pause.
        waitFor(media::isPlaying); // starts once loaded
        assertEquals(player.getString(R.string.SoundRecorderPauseSound), play.getText().toString());
        play.performClick();
        assertFalse(media.isPlaying());
        assertEquals(player.getString(R.string.SoundRecorderPlaySound), play.getText().toString());
        play.performClick();
        assertTrue(media.isPlaying());
        // Moving the position to 500 makes the reset to 0 after Stop observable.
        shadowOf(media).setCurrentPosition(500);
        player.findViewById(R.id.bt_stop_sound).performClick();
        assertFalse(media.isPlaying());
        // The reset to position 0 may come later than the click, so it is polled.
        waitFor(() -> media.getCurrentPosition() == 0);
        assertEquals(player.getString(R.string.SoundRecorderPlaySound), play.getText().toString());

        // The sound screen's save button shares the picture screen's id.
        player.findViewById(R.id.bt_button_save_image).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Sound saved!"));
        // The four ASCII bytes RIFF open a WAV file.
        assertEquals("RIFF", new String(saved(player, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), 0, 4)); // the seeded WAV
    }

    /** The first item the activity saved to MediaStore, read back as a gallery app would. */
    private static byte[] saved(Activity activity, Uri collection) throws IOException {
        // Id 1 is the first row inserted into the collection during the test, so this reads the
        // file this test saved.
        try (InputStream in = activity.getContentResolver().openInputStream(ContentUris.withAppendedId(collection, 1))) {
            return in.readAllBytes();
        }
    }

    private static float scale(TouchImageView picture) {
        float[] values = new float[9];
        picture.getImageMatrix().getValues(values);
        // Only the x scale is read, which equals the zoom while the image scales evenly.
        return values[Matrix.MSCALE_X];
    }

    /** A touch event with one pointer per x, y pair. */
    private static MotionEvent touch(int action, float... xy) {
        // An odd trailing value is dropped, since the division rounds down.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the pair order, so pointer i keeps the same id across the down
            // and move events.
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event time are 0; the remaining arguments are meta and button state 0,
        // precision 1 in x and y, and device, edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, count, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Signs in and starts the main screen. */
    private static MainFragmentActivity start() {
        // Signing in before setupActivity means the main screen starts with the session in place.
        signIn(MEMBER, MEMBER_PASSWORD);
        return Robolectric.setupActivity(MainFragmentActivity.class);
    }
}

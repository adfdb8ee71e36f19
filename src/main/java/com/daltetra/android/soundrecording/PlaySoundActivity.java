/*
 * Plays one sound recording attached to a sighting whose id arrives in the "sightingId" intent
 * extra. onCreate wires the buttons and player listeners, then TaskGetSightingSounds loads the
 * sound from the local sighting table or the server, writes it to a file and prepares the
 * MediaPlayer, which starts playing once prepared. A Handler-driven updater moves the seek bar
 * every 100 ms during playback and is removed on stop, completion or destroy. The sound string
 * kept in mediaData lets SaveFileTask save a copy when the save button is pressed.
 */
package com.daltetra.android.soundrecording;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltetra.android.R;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.listener.BackListener;
import com.daltetra.android.model.SightingSoundModel;
import com.daltetra.android.utils.SoundUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class PlaySoundActivity extends Activity {

    private static final String TAG = "PlaySound";

    private Button playBtn;

    private Button stopBtn;

    /**
     * Read from the "sightingId" extra; it is 0 when the extra is missing, which shows the error
     * dialog instead of loading.
     */
    private int sightingId;

    /**
     * The sound string of the first returned record, kept for saving; null until a sound has
     * loaded, so save does nothing before then.
     */
    private String mediaData;

    private LinearLayout playerLayout;

    private ProgressBar spinner;

    MediaPlayer mediaPlayer;

    private SeekBar trackProgress;

    private TextView ltSpecies;

    private FrameLayout saveButton;

    /**
     * Shows a modal error dialog. It posts to the UI thread, so it can be
     * called from any thread.
     */
    private void showErrorDialog(String message)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.Error)
                        .setMessage(message)
                        .setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            // Left empty: pressing the button only dismisses the dialog.
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();


            }
        });
    }

    /**
     * Created while the activity is constructed, so its runs are posted to the main thread's
     * looper.
     */
    final Handler mediaUpdaterHandler = new Handler();

    /**
     * Guards against posting the updater twice, which would run two update loops at once.
     */
    boolean mediaUpdaterRunning= false;

    Runnable mediaUpdater;

    /**
     * Builds the updater once and posts it after 100 ms unless it is already scheduled. Each run
     * copies the player's duration and position, both in milliseconds, into the seek bar and
     * reposts itself 100 ms later until removed.
     */
    private void startMediaUpdates(){
        if (mediaUpdater == null)
            mediaUpdater =  new Runnable() {
                @Override
                public void run() {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int totalDuration = mediaPlayer.getDuration();
                                int currentPosition = mediaPlayer.getCurrentPosition();
                                trackProgress.setMax(totalDuration);
                                trackProgress.setProgress(currentPosition);
                            }
                        });


                        // Reposting keeps the loop alive; stopMediaUpdates removes the pending run
                        // to end it.
                        mediaUpdaterHandler.postDelayed(this, 100);
                    }
                    catch(Exception ex)
                    {
                        Log.d(TAG, "run: " + ex.toString());
                    }
                }
            };


        if (!mediaUpdaterRunning) {
            mediaUpdaterHandler.postDelayed(mediaUpdater, 100);
            mediaUpdaterRunning = true;
        }
    }

    /**
     * Removes any pending run and resets the flag so the next startMediaUpdates posts again.
     */
    private void stopMediaUpdates(){
        mediaUpdaterHandler.removeCallbacks(mediaUpdater);
        mediaUpdaterRunning = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_sound);
        mediaPlayer = new MediaPlayer();
        sightingId = getIntent().getIntExtra("sightingId", 0);
        spinner = findViewById(R.id.vi_loading_spinner);
        playerLayout = findViewById(R.id.playerLayout);

        playBtn = findViewById(R.id.bt_play_sound);
        stopBtn = findViewById(R.id.bt_stop_sound);
        trackProgress = findViewById(R.id.sb_media);
        ltSpecies = findViewById(R.id.ltSpecies);
        ltSpecies.setText(getIntent().getStringExtra("speciesName"));

        trackProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek bar's max is the duration in ms, so progress maps straight to a
                // position: progress 5000 of max 20000 seeks to 5 s.
                mediaPlayer.seekTo(seekBar.getProgress());

            }
        });

        playBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggles playback: pauses a playing sound, otherwise starts the updater and
                // resumes from the current position.
                if(mediaPlayer.isPlaying()){
                    playBtn.setText(R.string.SoundRecorderPlaySound);
                    mediaPlayer.pause();
                }else{
                    startMediaUpdates();
                    playBtn.setText(R.string.SoundRecorderPauseSound);
                    mediaPlayer.start();
                }
            }
        });

        stopBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // Stop pauses and rewinds to 0 rather than calling stop(), so the player stays
                // prepared and play can start again without another prepare.
                stopMediaUpdates();

                playBtn.setText(R.string.SoundRecorderPlaySound);
                mediaPlayer.pause();
                trackProgress.setProgress(0);
                mediaPlayer.seekTo(0);
            }
        });


        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Playback starts by itself as soon as the player is prepared, and the button
                // switches to its pause label.
                playBtn.setText(R.string.SoundRecorderPauseSound);
                mediaPlayer.start();
                startMediaUpdates();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // At the end the button returns to its play label and the updater stops; the seek
                // bar keeps its last position.
                playBtn.setText(R.string.SoundRecorderPlaySound);
                stopMediaUpdates();
            }
        });

        findViewById(R.id.bt_button_back).setOnClickListener(new BackListener(this));

        saveButton = findViewById(R.id.bt_button_save_image);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public  void onClick(View view) {onSaveClicked(); }
        });

        // TaskGetSightingSounds reads the database or the network off the main thread.
        if(sightingId > 0) {

            new TaskGetSightingSounds().execute();
        }else
        {
            showErrorDialog("");
        }
    }



    @Override
    protected void onDestroy()
    {
        // stop() is valid only once a sound is loaded; release() ends any playback.
        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        mediaPlayer.release();

        // Removes the pending updater so it cannot call into the released player.
        stopMediaUpdates();

        super.onDestroy();
    }

    /**
     * Each click starts its own SaveFileTask with the loaded sound string.
     */
    public void onSaveClicked(){
        if (mediaData != null) {
            new SaveFileTask(this).execute(mediaData);
        }
    }

    /**
     * Returns the activity for code inside anonymous and inner classes, where this refers to the
     * inner object.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Fetches the sound as JSON shaped {"Type": n, "Data": ...}: Type 0 carries an error message,
     * Type 1 an array of SightingSoundModel, and any other type is ignored.
     */
    private class TaskGetSightingSounds extends AsyncTask<Void, Void, String> {

        private SightingTableManager tm;

        @Override
        protected void onPreExecute() {
            // Created in onPreExecute, which runs on the main thread before doInBackground.
            tm = new SightingTableManager(getContext(), "sighting");
        }

        @Override
        protected String doInBackground(Void... voids) {

            // The local sighting table comes first, and the server is asked only when it has no
            // sound for this id; a stored value [ {...} ] becomes {"Type": 1, "Data": [ {...} ] },
            // so both sources reach onPostExecute in one shape.
            String s = tm.getSightingSounds(sightingId);

            // locally stored sound is wrapped like a server response
            if(s != null)
                return  "{\"Type\": 1, \"Data\": "+ s + " }";

          return    APIConnector.GetSightingSound(sightingId);
        }

        @Override
        protected void onPostExecute(String json) {

            // A null result shows nothing and leaves the spinner in place.
            if (json != null) {
                JSONObject jsonObject = null;
                try {
                    // If parsing fails, it is logged here and the error dialog follows below.
                    jsonObject = new JSONObject(new String(json.getBytes(), "UTF-8"));
                } catch (Exception e) {
                    Log.d(TAG, "onPostExecute: "+e.toString());
                }

                try {
                    // optInt gives 0 when Type is missing or not a number, which takes the error
                    // branch.
                    int type = jsonObject.optInt("Type");

                    switch (type) {

                        case 0: // there has been an error
                            String data = jsonObject.optString("Data");
                            showErrorDialog(data);
                            break;
                        case 1: // valid sound data has been returned

                            Type sightingSoundType = new TypeToken<SightingSoundModel[]>() {
                            }.getType();
                            // Data is turned back into text so Gson can parse the array into
                            // SightingSoundModel[].
                            SightingSoundModel[] sound = new Gson().fromJson(jsonObject.opt("Data").toString(), sightingSoundType);

                            if(sound.length > 0) {
                                // Only the first record is played and saved; any further records
                                // are ignored.
                                mediaData = sound[0].getData();
                                File soundfile = SoundUtils.decodeFromBase64String(sound[0].getData(), getBaseContext());
                                // The decoded file on disk is what the player reads, while
                                // mediaData keeps the original string for saving.
                                mediaPlayer.setDataSource(soundfile.getAbsolutePath());
                                spinner.setVisibility(View.GONE);
                                playerLayout.setVisibility(View.VISIBLE);
                                // prepare() runs synchronously here on the main thread; a load
                                // failure throws into the catch below.
                                mediaPlayer.prepare();
                            } else{

                                showErrorDialog(getContext().getString(R.string.Error));
                            }

                            break;
                    }

                }catch (Exception ex){
                    Log.e("sound","error", ex);
                    // Malformed data, or a sound the player cannot load; a closed screen shows nothing.
                    if (!isDestroyed()) showErrorDialog(getContext().getString(R.string.Error));
                }
            }

        }

    }

    /**
     * Writes each given sound string to a file named "Sound" plus the current time. Any exception
     * or failed save stops the loop and reports false. hh is the 12-hour field, so two times
     * twelve hours apart on one day format the same.
     */
    private class SaveFileTask extends AsyncTask<String, Integer, Boolean> {
        Context context;
        /**
         * Holds the name of the last file written, which the success toast shows.
         */
        String fileName = null;

        public SaveFileTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute () {
            Toast.makeText(context, "Saving sound...", Toast.LENGTH_SHORT).show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... sounds) {

            try {
                for (String sound : sounds) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-hh-mm-ss");
                    fileName = "Sound" + dateFormat.format(new Date());
                    if (!SoundUtils.saveSoundFile(sound, context, fileName)) return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Toast.makeText(context, "Sound saved! " + fileName, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Error occured. Please try again later.", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

}

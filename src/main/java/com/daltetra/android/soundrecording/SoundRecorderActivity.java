/*
 * Records a mono AAC clip from the microphone into a file made by SoundUtils, lets the user play
 * it back, and either returns its path to the caller on Save or deletes it on Cancel. The buttons
 * act as a small state machine: Start builds a fresh MediaRecorder and starts a Timer that updates
 * the elapsed-time label, and Stop ends the recording and enables Play and Save. Play and Stop
 * Playing then switch the buttons back and forth. The recorder, player, timer, file path and
 * recording flag are fields shared by all handlers, and onDestroy releases whatever remains.
 */
package com.daltetra.android.soundrecording;

import static android.Manifest.permission.RECORD_AUDIO;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.daltetra.android.R;
import com.daltetra.android.utils.MyLog;
import com.daltetra.android.utils.SoundUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SoundRecorderActivity extends Activity {

    private Button buttonStart,
    buttonEnd,
    buttonPlay, buttonStopPlaying;

    private Button buttonSave, buttonCancel;

    private final String TAG = "SoundRecorderActivity";

    /**
     * Path of the current recording: null until the first Start, replaced on each Start after the
     * old file is deleted, and returned by Save.
     */
    private String audioFilePath = null;
    private MediaRecorder mediaRecorder = null;
    private MediaPlayer mediaPlayer = null;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * tStart is set on the UI thread once recording starts; tEnd is written by the timer thread on
	 * each tick and read on the UI thread to format the label.
	 */
	private long tStart, tEnd;
	private String timeCounter;

    private ImageView micImage = null;
	private TextView recordTrackLength = null;
    private final int AUDIOCHANNEL = 1;
    private final int BITRATE = 12200;
    private final int SAMPLINGRATE = 8000;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soundrecorder_layout);

		buttonStart = findViewById(R.id.BtnStartRec);
        buttonEnd = findViewById(R.id.BtnStopRec);
        buttonPlay = findViewById(R.id.BtnPlayRec);
        buttonStopPlaying = findViewById(R.id.BtnStopPlayRec);
        buttonSave = findViewById(R.id.BtnSoundRecSave);
        buttonCancel = findViewById(R.id.BtnSoundRecCancel);

        // At first only Start and Cancel are usable, since there is nothing yet to stop, play or
        // save.
        buttonEnd.setEnabled(false);
        buttonPlay.setEnabled(false);
        buttonStopPlaying.setEnabled(false);
        buttonSave.setEnabled(false);

        micImage = findViewById(R.id.SoundRecorder_Bg_img);
        micImage.setImageResource(R.drawable.soundrecorder_white_mic);     //white mic

		recordTrackLength = findViewById(R.id.SoundRecorderTimeTrackTxt);
		recordTrackLength.setText("0:00");

        registerEvents();

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				try {
					// Cancel discards the recording file. Before any Start the path and timer are
					// null, and the resulting exception is swallowed so the activity still
					// finishes.
					if (new File(audioFilePath).delete()) {
						Log.d("SoundRecorder", "File deleted");
					}
					timer.cancel();
				} catch (Exception e) {
				}

                SoundRecorderActivity.this.finish();
            }
        });
    }

	private void registerEvents() {
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the permission no file is made; the request is sent, and the user has to
                // press Start again after granting it.
                if(checkPermission()) {
					// Deleting the previous take keeps only the newest recording on disk.
					if (audioFilePath != null) {
						if (new File(audioFilePath).delete()) {
							Log.d("SoundRecorder", "File deleted");
						}
					}
					try {
						audioFilePath = SoundUtils.createSoundFile().getAbsolutePath();
					} catch (Exception ex) {
						MyLog.d("CreateSoundFile", ex.getMessage());
					}
					// The recorder is built only after the new path is set, because
					// mediaRecorderReady passes audioFilePath to setOutputFile.
					mediaRecorderReady();
					recordTrackLength.setText("0:00");
					// The timer starts before the recorder does, but the label stays at 0:00 until
					// recording becomes true.
					initTimer();

					try {
						mediaRecorder.prepare();
						mediaRecorder.start();
						tStart = System.currentTimeMillis();
						recording = true;
					} catch (IllegalStateException e) {
						Log.d(TAG, "onClick: " + e.toString());
					} catch (IOException e) {
						Log.d(TAG, "onClick: " + e.toString());
					} catch (Exception e) {
						Log.d(TAG, "onClick: " + e.toString());
					}

					// Nothing records when prepare or start failed: Stop stays off and the timer ends.
					if (!recording) {
						timer.cancel();
						Toast.makeText(SoundRecorderActivity.this, "Recording failed", Toast.LENGTH_LONG).show();
						return;
					}

					buttonStart.setEnabled(false);
					buttonEnd.setEnabled(true);

					micImage.setImageResource(R.drawable.soundrecorder_green_mic);     //green mic

					Toast.makeText(SoundRecorderActivity.this, "Recording started",
							Toast.LENGTH_LONG).show();
				} else {
                    requestPermission();
                }
			}
		});

        buttonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // stop() throws a RuntimeException when no audio has arrived yet; then the
                    // buttons, the recording flag and the timer are left as they were; the toast
                    // still shows.
                    mediaRecorder.stop();
                    buttonEnd.setEnabled(false);
                    // After a successful stop the file is complete, so playback and Save become
                    // available and Start can record a new take.
                    buttonPlay.setEnabled(true);

                    buttonStart.setEnabled(true);
                    buttonStopPlaying.setEnabled(false);
                    buttonSave.setEnabled(true);

                    micImage.setImageResource(R.drawable.soundrecorder_white_mic);     //white mic
					recording = false;
					timer.cancel();
					timer.purge();
                } catch(RuntimeException e) {
					Log.d(TAG, "buttonEnd.onClick: " + e.toString());
                }
                Toast.makeText(SoundRecorderActivity.this,
						"Recording Completed " + " " + audioFilePath, Toast.LENGTH_LONG).show();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller receives the file path under NEW_FILE_PATH with RESULT_OK.
                setResult(RESULT_OK, new Intent().putExtra("NEW_FILE_PATH", audioFilePath));
				timer.cancel();
                SoundRecorderActivity.this.finish();
            }
        });

		buttonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) throws IllegalArgumentException,
					SecurityException, IllegalStateException {

				// Start and Stop are disabled during playback; Stop Playing turns Start back on.
				buttonEnd.setEnabled(false);
				buttonStart.setEnabled(false);
				buttonStopPlaying.setEnabled(true);

				// Each Play uses a new player on the current recording file, after releasing the
				// previous one; an IOException from setDataSource or prepare is only logged.
				if (mediaPlayer != null) mediaPlayer.release();
				mediaPlayer = new MediaPlayer();

				try {
					mediaPlayer.setDataSource(audioFilePath);
					mediaPlayer.prepare();
				} catch (IOException e) {
					Log.d(TAG, "buttonPlay.onClick: " + e.toString());
				}

				mediaPlayer.start();
				Toast.makeText(SoundRecorderActivity.this, "Recording Playing",
						Toast.LENGTH_LONG).show();
			}
		});

		buttonStopPlaying.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buttonEnd.setEnabled(false);
				buttonStart.setEnabled(true);
				buttonStopPlaying.setEnabled(false);
				buttonPlay.setEnabled(true);

				try {
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();

						// After playback stops, a fresh recorder is prepared for the current path.
						mediaRecorderReady();
					}
				} catch(IllegalStateException e) {
					Log.d(TAG, "buttonStopPlaying.onClick: " + e.toString());
				}

			}
		});

	}

	/**
	 * Runs the task every 1 ms after a 10 ms delay, and each tick posts a label update to the UI
	 * thread. Each call creates a new Timer and TimerTask and stores them in the fields in place
	 * of the previous ones.
	 */
	private void initTimer() {
		timerTask = new TimerTask() {
			@Override
			public void run() {
				tEnd = System.currentTimeMillis();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (recording) {
							// Example: 75,500 ms elapsed gives toMinutes 1 and toSeconds 75 % 60 =
							// 15, shown as 1:15.
							timeCounter = String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes((int) (tEnd - tStart)), TimeUnit.MILLISECONDS.toSeconds((int) (tEnd - tStart)) % 60);
							recordTrackLength.setText(timeCounter);
						}
					}
				});
			}
		};

		timer = new Timer();
		timer.scheduleAtFixedRate(timerTask, 10, 1);
	}

	/**
	 * True only between a successful start and a successful stop; the timer checks it on the UI
	 * thread to decide whether to update the label.
	 */
	private boolean recording = false;

	/**
	 * Leaving the screen, by Cancel or otherwise, lets go of the microphone, the player and the timer.
	 */
	@Override
	protected void onDestroy() {
		if (mediaRecorder != null) mediaRecorder.release();
		if (mediaPlayer != null) mediaPlayer.release();
		if (timer != null) timer.cancel();
		super.onDestroy();
	}

    /**
     * MediaRecorder requires this order: source before output format, and format before encoder
     * and output file. The settings are mono AAC in MPEG-4 at 8000 Hz and 12200 bps. The previous
     * recorder is released first.
     */
    public void mediaRecorderReady(){
        if (mediaRecorder != null) mediaRecorder.release();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioChannels(AUDIOCHANNEL);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(BITRATE);
        mediaRecorder.setAudioSamplingRate(SAMPLINGRATE);

        mediaRecorder.setOutputFile(audioFilePath);
    }

    private void requestPermission() {
        // The outcome arrives in onRequestPermissionsResult under RequestPermissionCode.
        ActivityCompat.requestPermissions(this, new String[]{RECORD_AUDIO}, RequestPermissionCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only reports the outcome with a toast; recording does not start on its own after a
        // grant.
        switch (requestCode) {
            case RequestPermissionCode: {
                // An empty result array, as when the request is interrupted, shows no toast.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(SoundRecorderActivity.this, "Permission Granted", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(SoundRecorderActivity.this, "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
    }

    public boolean checkPermission() {
        // Before M the permission is granted at install; from M on it is checked at runtime.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        } else {
            int result = checkSelfPermission(RECORD_AUDIO);
            return result == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static final int RequestPermissionCode = 1;

}

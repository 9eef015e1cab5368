/*
 * Records a clip from the microphone into a single M4A file in the app's external cache, plays it
 * back, and uploads it along with contact details the user enters. The record button switches
 * between startRecording and stopRecord, and the flags isRecording and haveRecordToPlay decide
 * which buttons are enabled. While recording or playing, one shared java.util.Timer fires every
 * 100 ms and posts a runnable to the UI thread, which moves the seek bar and the time labels. The
 * upload button only reveals the inline form of UserInfoDialogController. That form's OK callback
 * saves the entered UserInfo and starts the upload, with separate callbacks for each outcome. The
 * recording file is deleted on creation, before each new recording, and when the activity
 * finishes.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class AudioRecorderActivity extends BaseAdActivity {
    /**
     * Fixed name inside getExternalCacheDir(). Each new recording deletes and overwrites this one
     * file, so only the latest take exists.
     */
    public final static String RECORD_FILE_NAME = "record_for_upload.m4a";
    public final static String BASE64_ENCODED_FILE_NAME = "record_for_upload.base64";
    /**
     * Intent extra key. It is read with getLongExtra, so callers must put a long value in
     * milliseconds.
     */
    public final static String SHARED_MAX_RECORD_DURATION = "SHARED_MAX_RECORD_DURATION";
    /**
     * Thirty seconds, in milliseconds. Used when the intent carries no limit.
     */
    public final static int DEFAULT_MAX_RECORD_DURATION = 30 * 1000;

    @Inject
    private UiCalculations uiCalculations;

    @InjectView(R.id.microphone_animated_background)
    private View animatedBackground;
    @InjectView(R.id.recording_play_button)
    private ImageView buttonPlay;
    @InjectView(R.id.recording_record_button)
    private ImageView buttonRecord;
    @InjectView(R.id.recording_upload_button)
    private ImageView buttonUpload;
    @InjectView(R.id.recorder_end_time_textview)
    private TextView endTimeTextView;
    @InjectView(R.id.indicator_image_layout)
    private View indicatorImageLayout;
    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    /**
     * Shared by recording and playback ticks. It is null when nothing is ticking, and it is
     * cancelled before every reschedule so at most one timer runs.
     */
    private Timer progressTimer;

    private Animation recordAnimation;

    @InjectView(R.id.recorder_seekbar)
    private SeekBar recordingBar;

    @InjectView(R.id.recorder_recording_texview)
    private View recordingLabel;

    /**
     * Wall-clock start in milliseconds. It is set when the recording timer starts and used both by
     * the tick and by stopRecord to compute elapsed time.
     */
    private long startRecordingTime;
    @InjectView(R.id.recorder_start_time_textview)
    private TextView startTimeTextView;

    /**
     * Decides whether a tap on the record button starts or stops recording.
     */
    private boolean isRecording = false;

    /**
     * Gates the play and upload buttons. It becomes true only after a successful stopRecord.
     */
    private boolean haveRecordToPlay = false;

    /**
     * Elapsed wall-clock time at stop, capped at maxRecordingDuration. It is an estimate, not the
     * file's real length, and sizes the bar and labels until the player reports the true duration.
     */
    private int nearlyRecordLength = 0;

    private UserInfo userInfo;

    private UserInfoDialogController userInfoDialogController;

    /**
     * Limit in milliseconds. The seek bar works in whole seconds, so 30000 gives a bar maximum of
     * 30.
     */
    private int maxRecordingDuration = DEFAULT_MAX_RECORD_DURATION;

    private String stationName = "";

    /**
     * True while the user holds the seek bar thumb, so the playback tick does not move it out from
     * under the finger.
     */
    private boolean dragProgressBar = false;

    private MediaPlayer mediaPlayer = null;

    private MediaRecorder mediaRecorder = null;

    /**
     * Puts the UI back to "recording available, idle". Because the end label is rebuilt from the
     * bar maximum in seconds times 1000, tenths are lost: a bar maximum of 12 shows "00:0s" and
     * "12:0s".
     */
    private Runnable stopPlayingRunnable = new Runnable() {
        @Override
        public void run() {
            dragProgressBar = false;
            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.record_play_selector));
            recordingBar.setEnabled(false);
            buttonRecord.setImageDrawable(getResources().getDrawable(R.drawable.record_record_selector));
            buttonRecord.setEnabled(true);
            buttonUpload.setImageDrawable(getResources().getDrawable(R.drawable.record_upload_selector));
            buttonUpload.setEnabled(true);
            recordingBar.setProgress(0);
            updateTimeLabels(0, recordingBar.getMax() * 1000);
        }
    };

    /**
     * Recording tick. Elapsed time is capped at the limit, so labels never pass it. For example,
     * 12,345 ms of 30,000 gives progress 12, a start label of "12:3s" and an end label of 17,655
     * ms, shown as "17:6s".
     */
    private Runnable recordingTimeUpdateRunable = new Runnable() {

        @Override
        public void run() {
            long now = Calendar.getInstance().getTimeInMillis();
            int delta = (int) (now - startRecordingTime);
            if (delta > maxRecordingDuration) {
                delta = maxRecordingDuration;
            }
            updateTimeLabels(delta, maxRecordingDuration);
            int progress = delta / 1000;
            recordingBar.setProgress(progress);
        }
    };



    /**
     * Playback tick. It does nothing when there is no player, playback has stopped, or the user is
     * dragging. Otherwise it mirrors the player position in seconds on the bar.
     */
    private Runnable playProgressRunnable = new Runnable() {

        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying() && !dragProgressBar) {
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                updateTimeLabels(position, duration);
                recordingBar.setProgress(position / 1000);
            }

        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_recorder_layout);
        // The int default is widened to long for the lookup and the result is narrowed back to
        // int.
        maxRecordingDuration = (int) getIntent().getLongExtra(SHARED_MAX_RECORD_DURATION, DEFAULT_MAX_RECORD_DURATION);
        // Station name used in the upload success message. Null becomes an empty string so the
        // formatted text does not read "null".
        stationName = getIntent().getStringExtra("share_name");
        if (stationName == null) {
            stationName = "";
        }
        initializeUi();
        initializeUiSizes();
        // Nothing has been recorded yet in this instance, so play and upload start out disabled.
        haveRecordToPlay = false;
        checkPlayAndUploadButtonStates();
        // The external cache dir can be null when shared storage is unavailable. In that case
        // needFinish is true, so the activity closes after the message.
        File recordOutputFile = getExternalCacheDir();
        if (recordOutputFile == null) {
            notifyNoSdCard(true, R.string.audio_recorder_sd_card_problem);
        } else {
            recordOutputFile = new File(recordOutputFile, RECORD_FILE_NAME);
            // Removes a take left from an earlier session so the play button cannot pick it up.
            if (recordOutputFile.exists()) {
                recordOutputFile.delete();
            }
        }
    }

    private void initializeUi() {
        // The same UserInfo instance is handed to the dialog controller, which writes the form
        // values into it before posting the OK callback. backupData below therefore stores what
        // the user typed.
        userInfo = (UserInfo) storageDAO.restoreData(UserInfo.class);
        // OK callback: shows the busy indicator, persists the user info and uploads. Each of the
        // three result callbacks hides the indicator before showing its own message.
        userInfoDialogController = new UserInfoDialogController(this, (ViewGroup) findViewById(R.id.user_info_dialog),
                new Runnable() {
                    @Override
                    public void run() {
                        indicatorImageLayout.setVisibility(View.VISIBLE);
                        showIndicator(indicatorImageView);
                        storageDAO.backupData(UserInfo.class, userInfo);
                        mirabexHttpUtils.uploadRecordedAudio(handlerWrapper, userInfo, new Runnable() {
                            @Override
                            public void run() {
                                hideIndicator(indicatorImageView);
                                indicatorImageLayout.setVisibility(View.GONE);
                                DialogUtils.showMessageBox(AudioRecorderActivity.this,
                                        String.format(getString(R.string.audio_recorder_result_success), stationName));

                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                hideIndicator(indicatorImageView);
                                indicatorImageLayout.setVisibility(View.GONE);
                                DialogUtils.showMessageBox(AudioRecorderActivity.this,
                                        getString(R.string.audio_recorder_result_fail));

                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                hideIndicator(indicatorImageView);
                                indicatorImageLayout.setVisibility(View.GONE);
                                DialogUtils
                                        .showMessageBox(
                                                AudioRecorderActivity.this,
                                                "Sorry. Your message could not be uploaded. Please check your network connection or try again later.");

                            }
                        });

                    }
                }, new Runnable() {

                    @Override
                    public void run() {

                    }
                }, getString(R.string.auth_button_label), userInfo);
        ((TextView) findViewById(R.id.header_title_textview)).setText(R.string.audio_recorder_title_text);
        findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        // Must run after the constructor and before showDialog. It inflates the form, wires its
        // buttons and fills the fields from userInfo, and the show and hide methods rely on the
        // inflated view.
        userInfoDialogController.initialize();

        // Fades from invisible to opaque over 5 s, then reverses, indefinitely. It is started on
        // the background when recording begins and cleared when recording stops.
        recordAnimation = new AlphaAnimation(0.0f, 1.0f);
        recordAnimation.setRepeatMode(Animation.REVERSE);
        recordAnimation.setDuration(5000);
        recordAnimation.setRepeatCount(Animation.INFINITE);

        //RECORD BUTTON
        buttonRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isRecording) {
                    stopRecord();

                } else {
                    // Before a new take, the bar and labels go back to the full limit, because
                    // checkPlayAndUploadButtonStates may have shrunk them to the previous take's
                    // length.
                    updateTimeLabels(0, maxRecordingDuration);
                    recordingBar.setMax(maxRecordingDuration / 1000);
                    recordingBar.setProgress(0);
                    startRecording();
                }

            }
        });

        //PLAY BUTTON
        buttonPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (haveRecordToPlay) {
                    // Acts as a toggle. Stopping cancels the timer first so no tick is pending
                    // when the player is released; otherwise playback restarts from the beginning
                    // with a fresh player.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        cancelProgressTimer();
                        stopPlaying();
                    } else {
                        startPlayRecordedAudio();
                    }
                }

            }
        });

        // Initial bar is in whole seconds and disabled; it is only enabled while a recording
        // plays.
        recordingBar.setMax(maxRecordingDuration / 1000);
        recordingBar.setEnabled(false);
        recordingBar.setProgress(0);
        updateTimeLabels(0, maxRecordingDuration);
        recordingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A seek is applied only on release, converting seconds back to milliseconds:
                // progress 7 becomes seekTo(7000). Releasing while nothing plays just clears the
                // drag flag.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(seekBar.getProgress() * 1000);
                }
                dragProgressBar = false;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragProgressBar = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        //UPLOAD BUTTON
        buttonUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only shows the contact form. The upload itself starts from the form's OK
                // callback.
                showAuthUserDialog();

            }
        });
    }

    private void initializeUiSizes() {
        uiCalculations.setup(R.id.recording_button_size_id, buttonPlay);
        uiCalculations.setup(R.id.recording_button_size_id, buttonRecord);
        uiCalculations.setup(R.id.recording_button_size_id, buttonUpload);
    }

    /**
     * Safe to call repeatedly; it clears the field so a later call does nothing.
     */
    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * The start time is taken right before scheduling, and the first tick runs with no delay, so
     * the label starts near zero. Ticks arrive on the Timer thread and are posted to the UI
     * thread, because views may only be touched there.
     */
    private void startProgressTimerForRecording() {
        cancelProgressTimer();
        startRecordingTime = Calendar.getInstance().getTimeInMillis();
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(recordingTimeUpdateRunable);

            }
        }, 0, 100);
    }

    /**
     * Same scheme as recording, but ticks read the position from the player instead of the clock.
     */
    public void startProgressTimerForPlaying() {
        cancelProgressTimer();
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(playProgressRunnable);

            }
        }, 0, 100);
    }

    /**
     * Releases any earlier player, checks that storage and the file exist, then builds a new
     * player. prepare() blocks until the file is ready, and start() follows at once.
     */
    private void startPlayRecordedAudio() {
        dragProgressBar = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // The empty branch just continues; only the null case shows the storage message and
        // returns.
        File outputFile = getExternalCacheDir();
        if (outputFile != null) {
        } else {
            notifyNoSdCard(false, R.string.audio_recorder_sd_card_problem);
            return;
        }

        outputFile = new File(outputFile, RECORD_FILE_NAME);
        // The file is missing if nothing was recorded since it was last deleted.
        if (!outputFile.exists()) {
            notifyNoSdCard(false, R.string.audio_recorder_audio_file_not_found);

            return;
        }
        mediaPlayer = new MediaPlayer();
        // Output goes to the alarm stream, so the alarm volume controls loudness.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        // At the end of the clip the tick stops first, then stopPlaying releases the player and
        // resets the UI.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                cancelProgressTimer();
                stopPlaying();

            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                stopPlaying();
                DialogUtils.showMessageBox(AudioRecorderActivity.this,
                        getString(R.string.audio_recorder_media_player_error));
                LogFactory.get().e(AudioRecorderActivity.class, "Play recorded audio error, what =" + what + ", extra = " + extra);

                return true;
            }
        });
        // Switches the UI into playback mode: stop icon, record and upload disabled, bar enabled
        // and sized to the real duration. For example, 12,480 ms gives a maximum of 12. The null
        // check covers a player released by stopPlaying before the posted runnable runs.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer != null) {
                            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.record_stop_selector));
                            recordingBar.setEnabled(true);
                            buttonRecord.setEnabled(false);
                            buttonRecord.setImageDrawable(getResources().getDrawable(R.drawable.audio_record_record_disabled));
                            buttonUpload.setEnabled(false);
                            buttonUpload.setImageDrawable(getResources().getDrawable(R.drawable.audio_record_upload_disabled));

                            recordingBar.setMax(AudioRecorderActivity.this.mediaPlayer.getDuration() / 1000);
                            recordingBar.setProgress(0);
                        }
                    }
                });

                startProgressTimerForPlaying();

            }
        });

        try {
            mediaPlayer.setDataSource(outputFile.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Throwable e) {
            stopPlaying();
            DialogUtils.showMessageBox(this, getString(R.string.audio_recorder_media_player_error));
            LogFactory.get().e(AudioRecorderActivity.class, "can`t play recorded audio alarm" + e);
        }

    }

    /**
     * Releases under the activity lock and posts the UI reset, so it can be called from player
     * callbacks as well as from clicks.
     */
    private void stopPlaying() {
        synchronized (this) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        runOnUiThread(stopPlayingRunnable);

    }

    private void startRecording() {
        // Pauses any episode or radio that audioUiController reports as playing before the
        // microphone is taken.
        if (audioUiController.getController().isEpisodePlaying()) {
            audioUiController.onPauseEpisode();
        }
        if (audioUiController.getController().isRadioPlaying()) {
            audioUiController.onPauseRadio();
        }
        File outputFile = getExternalCacheDir();

        // Cleared up front, so an early return or later failure leaves play and upload disabled.
        haveRecordToPlay = false;
        if (outputFile != null) {
        } else {
            notifyNoSdCard(false, R.string.audio_recorder_sd_card_problem);
            return;
        }
        outputFile = new File(outputFile, RECORD_FILE_NAME);
        if (outputFile.exists()) {
            outputFile.delete();
        }

        // A recorder left over from an interrupted take is released. A failure there is only
        // logged.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.release();
            } catch (Throwable ex) {
                LogFactory.get().w(AudioRecorderActivity.class, "Release not null Recorder problem. Continue", ex);
            }
        }

        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs its setters in this order: audio source, then output format, then
        // output file and encoder, all before prepare(). Otherwise it throws
        // IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // When the limit is hit, the recorder stops on its own and reports
        // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED through the info listener below.
        mediaRecorder.setMaxDuration(maxRecordingDuration);
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                LogFactory.get().e(AudioRecorderActivity.class, "Reeive Recorder error : what=" + what + ", extra = " + extra);
                releaseByError();

            }
        });

        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Reaching the limit goes through the same stopRecord path as a user tap, so the
                // length and buttons are updated the same way.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecord();
                }

            }
        });
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            // The UI switches to recording mode only after start() succeeds. displayStartRecording
            // is also where isRecording becomes true and the timer starts.
            displayStartRecording();
        } catch (Throwable e) {
            LogFactory.get().e(AudioRecorderActivity.class, "Recorder problem", e);
            releaseByError();

        }

    }

    /**
     * The tick is cancelled first. stop() throws a RuntimeException when the recorder has no valid
     * data, and that case is treated as a failed take. haveRecordToPlay is set before
     * displayStopRecording so the button refresh enables play and upload. For example, stopping
     * 8,750 ms after the start gives a bar maximum of 8 and an end label of "08:7s".
     */
    private void stopRecord() {
        cancelProgressTimer();
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            LogFactory.get().e(AudioRecorderActivity.class, "Recorder stop problem", e);
            releaseByError();
            return;
        }
        mediaRecorder.release();
        mediaRecorder = null;
        haveRecordToPlay = true;
        long now = Calendar.getInstance().getTimeInMillis();
        int delta = (int) (now - startRecordingTime);
        if (delta > maxRecordingDuration) {
            delta = maxRecordingDuration;
        }
        nearlyRecordLength = delta;
        displayStopRecording();
        isRecording = false;

    }

    /**
     * Drops the recorder, marks that no take is available, restores the idle record UI with play
     * and upload disabled, and tells the user.
     */
    private void releaseByError() {
        mediaRecorder.release();
        mediaRecorder = null;
        haveRecordToPlay = false;
        displayStopRecording();
        isRecording = false;
        DialogUtils.showMessageBox(this, getString(R.string.audio_recorder_media_recorder_error));

    }

    /**
     * The record image is swapped to its disabled look, but the button stays enabled so the next
     * tap can stop recording.
     */
    private void displayStartRecording() {

        buttonRecord.setImageDrawable(getResources().getDrawable(R.drawable.audio_record_record_disabled));

        checkPlayAndUploadButtonStates();
        animatedBackground.setVisibility(View.VISIBLE);
        recordingLabel.setVisibility(View.VISIBLE);
        animatedBackground.startAnimation(recordAnimation);
        recordingBar.setProgress(0);
        recordingBar.setEnabled(false);
        startProgressTimerForRecording();
        isRecording = true;
    }

    /**
     * Called after haveRecordToPlay is updated, because the button refresh at the end reads that
     * flag.
     */
    protected void displayStopRecording() {
        buttonRecord.setImageDrawable(getResources().getDrawable(R.drawable.record_record_selector));
        animatedBackground.setVisibility(View.GONE);
        recordingLabel.setVisibility(View.INVISIBLE);
        animatedBackground.clearAnimation();
        checkPlayAndUploadButtonStates();

    }

    /**
     * Shows whole seconds, then tenths. Minutes are not split out, so 12,345 ms reads "12:3s" and
     * 75,000 ms reads "75:0s". The end label shows the time remaining, maxDuration minus position.
     */
    private void updateTimeLabels(int position, int maxDuration) {
        startTimeTextView.setText(String.format("%02d:%1ds", position / 1000, (position % 1000) / 100));
        long dur = maxDuration - position;
        endTimeTextView.setText(String.format("%02d:%1ds", dur / 1000, (dur % 1000) / 100));
    }

    /**
     * With a take available, the bar and labels are sized from nearlyRecordLength. Without one,
     * only the play and upload buttons change.
     */
    private void checkPlayAndUploadButtonStates() {
        if (haveRecordToPlay) {
            buttonPlay.setEnabled(true);
            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.record_play_selector));
            buttonUpload.setEnabled(true);
            buttonUpload.setImageDrawable(getResources().getDrawable(R.drawable.record_upload_selector));
            updateTimeLabels(0, nearlyRecordLength);
            recordingBar.setMax(nearlyRecordLength / 1000);
            recordingBar.setProgress(0);

        } else {
            buttonPlay.setEnabled(false);
            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.audio_record_play_disabled));
            buttonUpload.setEnabled(false);
            buttonUpload.setImageDrawable(getResources().getDrawable(R.drawable.audio_record_upload_disabled));
        }

    }

    /**
     * Posted to the UI thread so it can be called from any thread. The runnable handed to
     * showMessageBox finishes the activity only when needFinish is true.
     */
    private void notifyNoSdCard(final boolean needFinish, final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showMessageBox(AudioRecorderActivity.this, getString(messageId), new Runnable() {
                    @Override
                    public void run() {
                        if (needFinish) {
                            finish();
                        }
                    }
                });
            }
        });

    }

    /**
     * An inline form rather than a system dialog. It is inflated into a view group of the
     * activity's layout and shown or hidden by visibility. It writes the entered values into the
     * UserInfo it was given, and its OK and cancel runnables are posted to the parent view.
     */
    public static class UserInfoDialogController {

        private Context context;
        private ViewGroup dialogParentView;
        private Runnable onOkPressed;
        private Runnable onCaneled;
        private String okButtonLabel;
        private View dialogView;
        /**
         * Mirrors the form's visibility, so repeated show or hide calls do nothing.
         */
        private boolean isDialogShown;
        private EditText fieldFirstName, fieldLastName, fieldEmail, fieldTelephone;
        private Button sendButton, cancelButton;
        private UserInfo userInfo;

        /**
         * Private, so only the enclosing activity creates it. initialize() must follow before the
         * form can be used.
         */
        private UserInfoDialogController(Context context, ViewGroup dialogParentView, Runnable onOkPressed,
                                         Runnable onCaneled, String okButtonLabel, UserInfo userInfo) {
            this.context = context;
            this.dialogParentView = dialogParentView;
            this.onOkPressed = onOkPressed;
            this.onCaneled = onCaneled;
            this.okButtonLabel = okButtonLabel;
            this.userInfo = userInfo;
            isDialogShown = false;

        }

        public void initialize() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a non-null root, inflate attaches the layout to dialogParentView and returns
            // that parent, so the lookups below search inside it.
            dialogView = inflater.inflate(R.layout.user_name_and_enail_dialog, dialogParentView);

            fieldFirstName = ((EditText) dialogView.findViewById(R.id.auth_first_name_field));
            fieldLastName = ((EditText) dialogView.findViewById(R.id.auth_last_name_field));
            fieldEmail = ((EditText) dialogView.findViewById(R.id.auth_email_field));
            fieldTelephone = ((EditText) dialogView.findViewById(R.id.auth_telephone_field));

            sendButton = (Button) dialogView.findViewById(R.id.auth_button_send);
            sendButton.setText(okButtonLabel);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Values are copied into the shared UserInfo before the OK runnable is posted.
                    // The post defers it until this click handler has returned and the form is
                    // hidden.
                    getDataFromDialog(userInfo);
                    dialogParentView.post(onOkPressed);
                    hideDialog();
                }
            });
            cancelButton = (Button) dialogView.findViewById(R.id.auth_button_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogParentView.post(onCaneled);
                    hideDialog();
                }
            });

            // The send button is re-evaluated after every edit in any of the four fields.
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (isOnButtonEnabled()) {
                        sendButton.setEnabled(true);
                    } else {
                        sendButton.setEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            fieldFirstName.addTextChangedListener(textWatcher);
            fieldLastName.addTextChangedListener(textWatcher);
            fieldEmail.addTextChangedListener(textWatcher);
            fieldTelephone.addTextChangedListener(textWatcher);

            //restore data
            fieldFirstName.setText(userInfo.getFirstName());
            fieldLastName.setText(userInfo.getLastName());
            fieldEmail.setText(userInfo.getEmail());
            fieldTelephone.setText(userInfo.getTelephone());

            // The form starts hidden, which matches isDialogShown being false.
            dialogView.setVisibility(View.GONE);
        }

        /**
         * Null or empty text is rejected before the platform email pattern is applied.
         */
        public static boolean isValidEmail(CharSequence text) {
            if (TextUtils.isEmpty(text)) {
                return false;
            } else {
                return Patterns.EMAIL_ADDRESS.matcher(text).matches();
            }
        }

        /**
         * Name and telephone only need to be non-empty, so text made only of spaces passes. The
         * email must match the platform email pattern.
         */
        private boolean isOnButtonEnabled() {
            String first = fieldFirstName.getText().toString();
            String last = fieldLastName.getText().toString();
            String email = fieldEmail.getText().toString();
            String telephone = fieldTelephone.getText().toString();
            return !TextUtils.isEmpty(first) && !TextUtils.isEmpty(last) && isValidEmail(email) &&
                    !TextUtils.isEmpty(telephone);
        }

        /**
         * Besides the four field values, it also sets the UserInfo's load-complete flag to true.
         */
        private void getDataFromDialog(UserInfo storeTo) {
            storeTo.setFirstName(fieldFirstName.getText().toString());
            storeTo.setLastName(fieldLastName.getText().toString());
            storeTo.setEmail(fieldEmail.getText().toString());
            storeTo.setTelephone(fieldTelephone.getText().toString());
            storeTo.setLoadComplete(true);
        }

        public void showDialog() {
            if (!isDialogShown) {
                dialogView.setVisibility(View.VISIBLE);
                isDialogShown = true;
            }
        }

        public void hideDialog() {
            if (isDialogShown) {
                dialogView.setVisibility(View.GONE);
                isDialogShown = false;
            }

        }

        public UserInfo getUserInfo() {
            return userInfo;
        }

        public boolean isDialogShown() {
            return isDialogShown;
        }

        /**
         * Returns true only when the form was visible. In that case the form is hidden, the cancel
         * runnable is posted, and the caller should skip its default back handling.
         */
        public boolean processBackPressing() {
            boolean needOverride = false;
            if (isDialogShown) {
                hideDialog();
                dialogParentView.post(onCaneled);
                needOverride = true;
            }
            return needOverride;
        }

    }

    /**
     * Showing an already visible form does nothing.
     */
    private void showAuthUserDialog() {
        userInfoDialogController.showDialog();

    }

    /**
     * Overrides the base class's resume hook without adding behaviour.
     */
    @Override
    protected void resume() {
        super.resume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleanup runs only when the activity is finishing: the timer stops, the recorder is
        // released without stop(), playback ends and the take is deleted. A pause that is not
        // finishing leaves recording and playback running.
        if (isFinishing()) {
            cancelProgressTimer();
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            isRecording = false;
            stopPlaying();
            File outputFile = getExternalCacheDir();
            haveRecordToPlay = false;
            if (outputFile != null) {
                outputFile = new File(outputFile, RECORD_FILE_NAME);
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            }
        }
    }

    /**
     * Back first closes the contact form if it is open; otherwise it falls through to the default
     * handling.
     */
    @Override
    public void onBackPressed() {
        boolean needOverride = false;
        if (userInfoDialogController != null) {
            needOverride = userInfoDialogController.processBackPressing();
        }
        if (!needOverride) {
            super.onBackPressed();
        }

    }
}

/*
 * Plays audio as an Android bound service over two paths: a platform MediaPlayer for files and
 * on-demand URLs (the native type), and a StreamPlayer fed by a buffered, reconnecting network
 * stream for live streams (the CLib type). Clients drive it through the IMediaService binder. Each
 * start, pause, resume, stop or buffering change updates the shared state, type and context fields
 * and is announced as a broadcast whose action names come from initializeStaticValues, so that
 * method must run before anything is sent. Audio focus changes, phone calls, headset unplug and
 * noisy-audio events stop or pause playback, and focus regain or call end can restart it. Native
 * stops run on a background thread under the service monitor, and a wifi lock and a partial wake
 * lock are held while audio is playing.
 */
package com.mirabex.media;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.mirabex.media.listeners.ProgressiveErrorListener;
import com.mirabex.media.listeners.ProgressiveStreamListener;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.media.utils.NetworkStreamProvider;
import com.mirabex.media.utils.NotificationSettings;
import com.mirabex.media.utils.NotificationUtils;
import com.mirabex.media.utils.StreamBufferingListener;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Properties;

/**
 * onCreate registers the telephony listener and four broadcast receivers and creates the locks and
 * the audio track pool. onDestroy undoes each of these, so any receiver added to one must also be
 * removed in the other.
 */
public class MediaPlayerService extends Service {

	/**
	 * Selects which player path is active. It is stored in type, and each notify method maps it to
	 * its own broadcast action family.
	 */
	final static public int TYPE_PROXY = 0;
	final static public int TYPE_NATIVE = 1;
	final static public int TYPE_CLIB = 2;

	/**
	 * The value kept in state. PLAYING and BUFFERING together count as active for interrupt
	 * handling and isWorking, and PAUSED is added when deciding whether an old player must be
	 * stopped first.
	 */
	final static public int STATE_STOPPED = 0;
	final static public int STATE_PLAYING = 1;
	final static public int STATE_BUFFERING = 2;
	final static public int STATE_PAUSED = 3;

	/**
	 * Reason sent as the STOP_CONTEXT extra and kept in stopContext. On focus regain a stream
	 * restarts only when the last reason was STOP_BY_INTERUPT, so user and error stops stay
	 * stopped.
	 */
	final static public int STOP_BY_USER = 0;
	final static public int STOP_BY_END = 1;
	final static public int STOP_BY_INTERUPT = 2;
	final static public int STOP_BY_ERROR = 3;

	/**
	 * Numbered after the stop reasons and kept in pauseContext. Only PAUSE_BY_INTERUPT lets a
	 * focus regain resume native playback.
	 */
	final static public int PAUSE_BY_USER = 4;
	final static public int PAUSE_BY_INTERUPT = 5;

	/**
	 * Purpose of the current playback, sent as the CONTEXT extra. Focus handling stops
	 * CONTEXT_STREAM audio but pauses every other context, and the plain binder calls use
	 * CONTEXT_STREAM for playCLib and CONTEXT_FILE for playNative.
	 */
	final static public int CONTEXT_STREAM = 0;
	final static public int CONTEXT_FILE = 1;
	final static public int CONTEXT_AD_BEFORE_STREAM = 2;
	final static public int CONTEXT_BREAKING_NEWS = 4;
	final static public int CONTEXT_WEATHER_AUDIO = 6;
	final static public int CONTEXT_ALARM_INTRO = 7;

	/**
	 * playCLib resets restDecodeErrorRetryAttempts to this value. Each decoder error then spends
	 * one direct replay before the service falls back to the error broadcast.
	 */
	final static public int DECODE_ERROR_RETRY_ATTEMPTS = 5;

	/**
	 * Created on first use by getProgressiveStreamListener and shared by every service instance
	 * because it is static.
	 */
	private static ProgressiveStreamListener progressiveStreamListener = null;

	/**
	 * Sent as NATIVE_POSITION when no position was captured, for example when the native player
	 * was absent or not playing at stop time.
	 */
	final public static int POSITION_NOT_USED = -1;
	/**
	 * Decimal kilobytes, so the defaults are 256000 bytes total, 96000 bytes before playback
	 * starts and 200000 bytes to resume downloading. They apply when preferences are unbound or
	 * throw.
	 */
	final private static int BYTES_IN_KB = 1000;
	final private static int DEFAULT_TOTAL_BUFFER_SIZE = 256 * BYTES_IN_KB;
	final private static int DEFAULT_BUFFER_START_PLAY = 96 * BYTES_IN_KB;
	final private static int DEFAULT_BUFFER_RESUME_DOWNLOAD = 200 * BYTES_IN_KB;

	final private static int TIMEOUT = 10000;
	/**
	 * Passed to AudioInputStream as its metadata buffer length.
	 */
	final private static int METADATA_BUFFER_LENGTH = 16384;
	/**
	 * Extra key under which every state broadcast carries the current context value.
	 */
	public static final String CONTEXT = "context";
	/**
	 * These stay null until initializeStaticValues prefixes each suffix with the application id.
	 */
	public static String BUFFERING_ACTION;
	public static String BUFFERING_NATIVE_ACTION;
	public static String START_ACTION;
	public static String START_NATIVE_ACTION;
	public static String STOP_ACTION;
	public static String STOP_NATIVE_ACTION;
	public static String PAUSE_NATIVE_ACTION;
	public static String RESUME_NATIVE_ACTION;
	public static String STOP_CLIB_ACTION;
	public static String START_CLIB_ACTION;
	public static String BUFFERING_CLIB_ACTION;
	public static String RECONNECTED_STREAM_ACTION;
	public static String BUFFER_UPDATE_ACTION;
	public static String STREAM_BUFERRING_ACTION;
	public static String TARGET_AMOUNT;
	public static String LOADED_AMOUNT;
	public static String METADATA_HAS;
	public static String METADATA;
	public static String METADATA_RECEIVED;

	public static String METADATA_ENABLED;
	public static String BUFFER_STATE_CHANGED_ACTION;
	public static String BUFFER_PERCENT;
	public static String PLAY_PERCENT;
	/**
	 * Suffixes joined to the application id by initializeStaticValues to form extra keys and
	 * action names.
	 */
	public static final String BUFFER_PERCENT_ACTION_VALUE = "BufferPercent";
	public static final String METADATA_HAS_ACTION_VALUE = "MetadataHas";
	public static final String METADATA_ACTION_VALUE = "Metadata";
	public static final String METADATA_RECEIVED_ACTION_VALUE = "MetadataReceived";
	public static final String PLAY_PERCENT_ACTION_VALUE = "PlayPercent";
	public static final String TARGET_AMOUNT_ACTION_VALUE = "targetAmount";
	public static final String LOADED_AMOUNT_ACTION_VALUE = "loadedAmount";
	public static final String METADATA_ENABLED_ACTION_VALUE = "MetadataEnabled";

	/**
	 * Private suffixes for the broadcast action names, joined with the application id in
	 * initializeStaticValues.
	 */
	private static final String BUFFERING_ACTION_VALUE = "MediaPlayerService.Buffering";
	private static final String BUFFERING_NATIVE_ACTION_VALUE = "MediaPlayerService.BufferingNative";
	private static final String START_ACTION_VALUE = "MediaPlayerService.Start";
	private static final String START_NATIVE_ACTION_VALUE = "MediaPlayerService.StartNative";
	private static final String STOP_ACTION_VALUE = "MediaPlayerService.Stop";
	private static final String STOP_NATIVE_ACTION_VALUE = "MediaPlayerService.StopNative";
	private static final String PAUSE_NATIVE_ACTION_VALUE = "MediaPlayerService.PauseNative";
	private static final String RESUME_NATIVE_ACTION_VALUE = "MediaPlayerService.ResumeNative";
	private static final String STOP_CLIB_ACTION_VALUE = "MediaPlayerService.StopCLib";
	private static final String START_CLIB_ACTION_VALUE = "MediaPlayerService.StartCLib";
	private static final String BUFFERING_CLIB_ACTION_VALUE = "MediaPlayerService.BufferingCLib";
	private static final String BUFFER_UPDATE_ACTION_VALUE = "MediaPlayerService.BufferingUpdate";
	private static final String STREAM_BUFERRING_ACTION_VALUE = "MediaPlayerService.StreamBuffering";
	private static final String BUFFER_STATE_CHANGED_ACTION_VALUE = "MediaPlayerService.BufferingStateChanged";
	private static final String RECONNECTED_STREAM_ACTION_VALUE = "MediaPlayerService.ReconnectedStream";

	/**
	 * Extra keys: the native playback position in milliseconds (sent on pause and stop) and the
	 * stop reason.
	 */
	public static final String NATIVE_POSITION = "native_position";
	public static final String STOP_CONTEXT = "stop_context";
	private static final boolean PLAY_FROM_SAVED_FILE = false;
	private static final boolean ENABLE_STREAM_SAVER = false;
	private static final String LOCAL_FILE_NAME = "25-05-2013_06-22-12.raw";
	public static final int RTSPPROXY_AUDIO_MODE = -1;
	public static final int HQ_AUDIO_MODE = 1;
	public static final int LQ_AUDIO_MODE = 2;
	public static final int AACP_FORMAT = 1;
	public static final int AAC_FORMAT = 2;
	public static final int MP3_FORMAT = 3;
	public static final int UNKNOWN_FORMAT = 4;

	/**
	 * Partial wake lock created in initWifiAndCPULocker; lockWifiAndCPU takes it and
	 * unlockWifiAndCPU releases it.
	 */
	private WakeLock wakeLock;
	/**
	 * Set to true at the start of onDestroy; volatile so other threads see the write.
	 */
	private volatile boolean destroyed = false;
	/**
	 * True from stop() entry until its background thread has finished. It is volatile because it
	 * is written on two threads.
	 */
	private volatile boolean operationInProgress = false;

	/**
	 * Overwritten by every entry point with the caller's flag. Each notify method reads it to
	 * decide whether to update the status notification, so the last caller's choice also governs
	 * later callback-driven broadcasts.
	 */
	private boolean showNotificationMessage = true;

	/**
	 * Notification text shown while buffering. Binder play calls replace it with their context
	 * string, and tryRestartStream includes it in the error broadcast.
	 */
	private String playContext = "Starting radio";

	/**
	 * Decoder-error replays left for the current stream. playCLib refills it and the decode-error
	 * handler decrements it.
	 */
	private int restDecodeErrorRetryAttempts = 0;
	private int pauseContext = PAUSE_BY_USER;

	/**
	 * Shown in the notification when playback starts; updated by notifySongChanged.
	 */
	private String songTitle = "";

	/**
	 * Set when a phone call interrupts active playback. The idle call state restores playback only
	 * while it is set, and any new play request clears it.
	 */
	private boolean radioInterrupted = false;


	/**
	 * Created in onCreate with a 300000 buffer size, handed to every StreamPlayer and shut down in
	 * onDestroy.
	 */
	private AudioTrackPool audioTrackPool;



	/**
	 * Transient and permanent focus loss are handled the same way: an active stream is stopped
	 * with STOP_BY_INTERUPT, and other content is paused with PAUSE_BY_INTERUPT. No notification
	 * update is requested. On regain, only what this listener interrupted is restarted.
	 */
	private OnAudioFocusChangeListener onAudioFocusChangeListener = new OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if (state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING) {
					if (context == CONTEXT_STREAM) {
						stopCLib(STOP_BY_INTERUPT, false);
					} else {
						pauseNative(false, PAUSE_BY_INTERUPT);
					}
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				// A stopped stream cannot be resumed, so it is replayed from the saved url. Native
				// content is resumed in place.
				if (context == CONTEXT_STREAM) {
					if (stopContext == STOP_BY_INTERUPT) {
						playCLib(url, CONTEXT_STREAM, true);
					}
				} else {
					if (pauseContext == PAUSE_BY_INTERUPT) {
						resumeNative(false);
					}
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				if (state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING) {
					if (context == CONTEXT_STREAM) {
						stopCLib(STOP_BY_INTERUPT, false);
					} else {
						pauseNative(false, PAUSE_BY_INTERUPT);
					}
				}
			}
		}
	};

	/**
	 * Runs once prepareAsync from playFile completes. notifyPlaying sits outside the try, so state
	 * becomes PLAYING even if seekTo or start throws.
	 */
	private OnPreparedListener nativePreparedListener = new OnPreparedListener() {

		public void onPrepared(MediaPlayer mp) {
			LogFactory.get().i(MediaPlayerService.class, "start playing");
			try {
				LogFactory.get().i(MediaPlayerService.class, "Duration = " + mp.getDuration());
				// A pending start position is applied once and then reset to zero. For example,
				// playFile(url, 30000, ...) seeks to 30000 ms, and a later prepare starts from the
				// beginning.
				if (nativePosition > 0) {
					mp.seekTo(nativePosition);
					nativePosition = 0;
				}
				mp.start();
			} catch (Exception e) {
				LogFactory.get().e(MediaPlayerService.class, "", e);
			}
			notifyPlaying(STATE_PLAYING);
		}
	};

	/**
	 * Created only in playFile when null; the stop thread releases it and sets it to null.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * The end of the media becomes a stop with STOP_BY_END, so clients get a stop broadcast
	 * instead of a separate completion event.
	 */
	private OnCompletionListener nativeCompleteListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer player) {
			stop(true, STOP_BY_END, showNotificationMessage);

		}
	};

	/**
	 * Forwards updates only while the player is playing. If a getter throws, its value falls back
	 * to 0.
	 */
	private OnBufferingUpdateListener bufferingUpdateListener = new OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mp.isPlaying()) {
				int duration = 0;
				try {
					duration = mp.getDuration();
				} catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class, "can't get duration", e);
				}
				int position = 0;
				try {
					position = mp.getCurrentPosition();
				} catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class, "can't get current position", e);
				}
				notifyBufferUpdate(duration, position, percent);
			}
		}
	};

	/**
	 * Forwards the StreamBuffering fill percentage as a broadcast.
	 */
	private StreamBufferingListener streamBufferingListener = new StreamBufferingListener() {

		@Override
		public void onBuffering(int percent) {
			notifyStreamBuffering(percent);
		}
	};

	private TelephonyManager telephonyManager = null;
	/**
	 * Non-null from playStream until stopCLib or an error callback tears the stream down.
	 */
	private StreamPlayer streamPlayer = null;
	/**
	 * First the StreamBuffering from openInputDataStream, then replaced by its AudioInputStream
	 * wrapper, so stopCLib closes the outermost stream.
	 */
	private BasePacketInputStream dataStream = null;
	/**
	 * Last URL played by either path. It is used to replay a stream after focus regain or a call,
	 * and getUrl returns it.
	 */
	private String url;
	private AudioInputStream audioInputStream = null;
	/**
	 * Reconnecting source beneath the buffer; its metadata offset decides the first METADATA_HAS
	 * value.
	 */
	private NetworkReconectingStream networkStream;

	private int type;
	/**
	 * Written only by the notify methods, each of which then broadcasts the new value.
	 */
	private int state;
	private int stopContext;
	private int context;
	/**
	 * Pending seek target set by playFile and consumed by the prepared listener.
	 */
	private int nativePosition;
	/**
	 * Player type saved when a call interrupts playback; it chooses how the idle state restores
	 * it.
	 */
	private int interruptedType;

	/**
	 * Set by a client through the binder and null until then, so buffer sizes and audio mode use
	 * defaults before binding.
	 */
	private IMediaPreferences preferences;
	private NotificationUtils notificationUtils;
	private NotificationSettings notificationSettings;
	private AudioManager audioManager;
	/**
	 * Parsed from config.properties in onCreate; 0 when absent or not a number.
	 */
	private int sampleRate;

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call the completion
	 * listener. The error becomes a stop with STOP_BY_ERROR and no notification update.
	 */
	private OnErrorListener mediaPlayerErrorListener = new OnErrorListener() {

		public boolean onError(MediaPlayer mp, int what, int extra) {
			LogFactory.get().e(MediaPlayerService.class, "Media plaer Error. What=" + what + ", Extra=" + extra);
			stop(true, STOP_BY_ERROR, false);
			return true;
		}
	};

	/**
	 * A "state" extra of 0 means unplugged, and only then is active audio stopped. STOP_BY_USER is
	 * used so that a later focus regain does not restart it.
	 */
	private BroadcastReceiver headphonesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
				int headSetState = intent.getIntExtra("state", 0);
				if (headSetState == 0) {
					if (state == STATE_BUFFERING || state == STATE_PLAYING) {
						if (type == TYPE_NATIVE)
							stop(true, STOP_BY_USER, showNotificationMessage);
						else if (type == TYPE_CLIB)
							stopCLib(STOP_BY_USER, showNotificationMessage);
						else
							LogFactory
								.get()
								.w(MediaPlayerService.class, "Audio is not stopped because can't detect type of playing audio");
					}
				}
			}

		}
	};

	/**
	 * Fires on AUDIO_BECOMING_NOISY regardless of extras, stopping active playback with
	 * STOP_BY_USER like an unplug.
	 */
	private BroadcastReceiver audioBecomingNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogFactory.get().i(MediaPlayerService.class, "in receiver audioBecomingNoisyReceiver");
			if (state == STATE_BUFFERING || state == STATE_PLAYING) {

				LogFactory.get().i(MediaPlayerService.class, "something is playing");
				if (type == TYPE_NATIVE) {
					LogFactory.get().i(MediaPlayerService.class, "stopping native");
					stop(true, STOP_BY_USER, showNotificationMessage);
				} else if (type == TYPE_CLIB) {
					LogFactory.get().i(MediaPlayerService.class, "stopping clib");
					stopCLib(STOP_BY_USER, showNotificationMessage);
				} else
					LogFactory
						.get()
						.w(MediaPlayerService.class, "Audio is not stopped because can't detect type of playing audio");
			}
		}
	};

	/**
	 * An outgoing call marks playback interrupted and saves its type. Proxy and stream audio stop
	 * with STOP_BY_INTERUPT, native audio pauses, and phoneStateListener restores it when the call
	 * ends.
	 */
	private BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
				if (getState() == STATE_PLAYING || getState() == STATE_BUFFERING) {
					radioInterrupted = true;
					interruptedType = type;
					switch (interruptedType) {
					case TYPE_PROXY:
						stop(true, STOP_BY_INTERUPT, showNotificationMessage);
						break;
					case TYPE_NATIVE:
						pauseNative(showNotificationMessage);
						break;
					case TYPE_CLIB:
						stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
						break;
					default:
						break;
					}

				}
			}
		}
	};

	/**
	 * The parameter named state hides the field, so the service state is read through getState()
	 * here.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:

				if ((getState() == MediaPlayerService.STATE_PLAYING || getState() == MediaPlayerService.STATE_BUFFERING)) {
					radioInterrupted = true;
					interruptedType = type;
					switch (interruptedType) {
					case TYPE_PROXY:
						stop(true, STOP_BY_INTERUPT, showNotificationMessage);
						break;
					case TYPE_NATIVE:
						pauseNative(showNotificationMessage);
						break;
					case TYPE_CLIB:
						stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
						break;
					default:
						break;
					}

				}
				break;
			// Restores only when playback is stopped or paused and a call caused it.
			// radioInterrupted is cleared first, so restoration happens once per interruption.
			case TelephonyManager.CALL_STATE_IDLE:
				if (getState() == STATE_STOPPED || getState() == STATE_PAUSED) {
					if (radioInterrupted) {
						radioInterrupted = false;
						// Proxy type falls to default and is not restarted.
						switch (interruptedType) {
						case TYPE_NATIVE:
							resumeNative(showNotificationMessage);
							break;
						case TYPE_CLIB:
							playCLib(url, CONTEXT_STREAM, showNotificationMessage);
							break;
						default:
							break;
						}
					}

				}
				break;
			}
		}
	};

	/**
	 * Tag given to the wifi lock created in initWifiAndCPULocker.
	 */
	private String BLOOMBERG_WIFI_LOCKER = "Radio wifi locker";
	private WifiLock mWifiLock;

	/**
	 * Creates the shared listener on first use; it reports buffer target and loaded amounts
	 * through notifyBufferStateChanged.
	 */
	private ProgressiveStreamListener getProgressiveStreamListener() {
		if (progressiveStreamListener == null) {
			progressiveStreamListener = new ProgressiveStreamListener() {

				@Override
				public void bufferStateChanged(InputStream sender, long targetAmount, long loadedAmount) {
					notifyBufferStateChanged(targetAmount, loadedAmount);
				}
			};
		}
		return progressiveStreamListener;
	}

	/**
	 * A paused player also counts as playing here. The callback runs inside stop's background
	 * thread after the old player is released, or immediately on the caller's thread when nothing
	 * is active.
	 */
	private void stopIfPlaying(final Runnable stopCallback) {
		if (state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING
				|| state == MediaPlayerService.STATE_PAUSED) {
			stop(true, STOP_BY_INTERUPT, showNotificationMessage, stopCallback);
		} else
			if (stopCallback != null) {
				stopCallback.run();
			}
	}

	/**
	 * Acts only when native audio is PLAYING. The position is read before pausing so the pause
	 * broadcast can carry it, and a failure turns into a stop with STOP_BY_INTERUPT. The
	 * notification flag is stored even when nothing is paused.
	 */
	private void pauseNative(boolean showNotificationMessage, int pauseContext) {
		this.showNotificationMessage = showNotificationMessage;
		if (type == TYPE_NATIVE && state == MediaPlayerService.STATE_PLAYING) {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				try {
					int position = mediaPlayer.getCurrentPosition();
					mediaPlayer.pause();
					notifyPause(STATE_PAUSED, pauseContext, position);
				} catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class, "pausing failed", e);
					stop(true, STOP_BY_INTERUPT, showNotificationMessage);
				}
			}
		}

	}

	/**
	 * Used by the binder pause and by call handling. PAUSE_BY_USER means a focus regain will not
	 * resume it.
	 */
	private void pauseNative(boolean showNotificationMessage) {
		pauseNative(showNotificationMessage, PAUSE_BY_USER);
	}

	/**
	 * Requests focus before restarting, since the focus listener is what pauses or resumes later.
	 * Any exception from start turns into a stop with STOP_BY_INTERUPT.
	 */
	private void resumeNative(boolean showNotificationMessage) {
		this.showNotificationMessage = showNotificationMessage;
		audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

		if (type == TYPE_NATIVE) {
			if (mediaPlayer != null) {
				try {
					mediaPlayer.start();
					notifyResume(STATE_PLAYING);
				} catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class, "resume failed", e);
					stop(true, STOP_BY_INTERUPT, showNotificationMessage);
				}
			}
		}

	}

	/**
	 * Sets state, then broadcasts the start action for the current type. An unknown type is logged
	 * and the intent is sent without an action. The notification shows the current song title.
	 */
	private void notifyPlaying(int state) {
		this.state = state;

		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra(CONTEXT, context);
		if (type == TYPE_PROXY)
			broadcastIntent.setAction(START_ACTION);
		else if (type == TYPE_NATIVE)
			broadcastIntent.setAction(START_NATIVE_ACTION);
		else if (type == TYPE_CLIB)
			broadcastIntent.setAction(START_CLIB_ACTION);
		else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
		}
		this.sendBroadcast(broadcastIntent);

		if (showNotificationMessage) {
			notificationUtils.notifyMessage(songTitle, notificationSettings);

		}

	}

	/**
	 * Broadcasts the buffer target and loaded byte counts from the shared progressive stream
	 * listener.
	 */
	private void notifyBufferStateChanged(long target, long loaded) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BUFFER_STATE_CHANGED_ACTION);
		broadcastIntent.putExtra(CONTEXT, context);
		broadcastIntent.putExtra(TARGET_AMOUNT, target);
		broadcastIntent.putExtra(LOADED_AMOUNT, loaded);
		this.sendBroadcast(broadcastIntent);

	}

	private void notifyBufferUpdate(int duration, int position, int percent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BUFFER_UPDATE_ACTION);
		broadcastIntent.putExtra(CONTEXT, context);
		// Converts the buffered percentage into milliseconds of media. For example, 40 percent of
		// a 200000 ms track sends 80000. PLAY_PERCENT carries the raw position in milliseconds.
		broadcastIntent.putExtra(BUFFER_PERCENT, percent * duration / 100);
		broadcastIntent.putExtra(PLAY_PERCENT, position);

		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the stream fill percentage unchanged.
	 */
	private void notifyStreamBuffering(int percent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(STREAM_BUFERRING_ACTION);
		broadcastIntent.putExtra(CONTEXT, context);
		broadcastIntent.putExtra(BUFFER_PERCENT, percent);

		this.sendBroadcast(broadcastIntent);

	}

	private void notifyBuffering(int state) {
		notifyBuffering(state, false);
	}

	/**
	 * Sets state to BUFFERING and broadcasts the buffering action for the current type. The
	 * notification shows playContext, the caller's label, and not the song title.
	 */
	private void notifyBuffering(int state, boolean fromMetaNotification) {
		this.state = state;
		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra(CONTEXT, context);

		if (type == TYPE_PROXY)
			broadcastIntent.setAction(BUFFERING_ACTION);
		else if (type == TYPE_NATIVE)
			broadcastIntent.setAction(BUFFERING_NATIVE_ACTION);
		else if (type == TYPE_CLIB)
			broadcastIntent.setAction(BUFFERING_CLIB_ACTION);
		else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
		}
		this.sendBroadcast(broadcastIntent);

		if (showNotificationMessage)
			notificationUtils.notifyMessage(playContext, notificationSettings);

	}

	/**
	 * Stop broadcast without a position; it sends POSITION_NOT_USED.
	 */
	private void notifyStop(int state, int stopContext) {
		notifyStop(state, stopContext, POSITION_NOT_USED);
	}

	/**
	 * Stores state and the stop reason, which focus regain reads later. It then broadcasts both
	 * with the position, and the notification text is cleared.
	 */
	private void notifyStop(int state, int stopContext, int position) {
		LogFactory.get().e(MediaPlayerService.class, "in stop notification");

		this.state = state;
		this.stopContext = stopContext;

		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra(CONTEXT, context);
		broadcastIntent.putExtra(STOP_CONTEXT, stopContext);
		broadcastIntent.putExtra(NATIVE_POSITION, position);
		if (type == TYPE_PROXY)
			broadcastIntent.setAction(STOP_ACTION);
		else if (type == TYPE_NATIVE)
			broadcastIntent.setAction(STOP_NATIVE_ACTION);
		else if (type == TYPE_CLIB)
			broadcastIntent.setAction(STOP_CLIB_ACTION);
		else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
		}

		this.sendBroadcast(broadcastIntent);

		if (showNotificationMessage)
			notificationUtils.notifyMessage("", notificationSettings);

	}

	/**
	 * Only the native type has a resume action; any other type is logged and the intent goes out
	 * without one.
	 */
	private void notifyResume(int state) {

		this.state = state;

		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra(CONTEXT, context);

		if (type == TYPE_NATIVE)
			broadcastIntent.setAction(RESUME_NATIVE_ACTION);
		else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
		}
		this.sendBroadcast(broadcastIntent);

		if (showNotificationMessage)
			notificationUtils.notifyMessage("", notificationSettings);

	}

	/**
	 * Stores the pause reason that focus regain checks later. The position extra is added only for
	 * native playback.
	 */
	private void notifyPause(int state, int pauseContext, int position) {

		this.state = state;
		this.pauseContext = pauseContext;

		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra(CONTEXT, context);

		if (type == TYPE_NATIVE) {
			broadcastIntent.setAction(PAUSE_NATIVE_ACTION);
			broadcastIntent.putExtra(NATIVE_POSITION, position);
		} else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
		}
		this.sendBroadcast(broadcastIntent);

		if (showNotificationMessage)
			notificationUtils.notifyMessage("", notificationSettings);

	}

	/**
	 * Seeks only the native player and logs positions before and after to standard output. Errors
	 * are logged and not rethrown.
	 */
	private void seekNative(int position) {
		if (type == TYPE_NATIVE) {
			if (mediaPlayer != null) {
				try {
					System.out.println("pos:" + mediaPlayer.getCurrentPosition() + " seek to " + position);
					mediaPlayer.seekTo(position);
					System.out.println("pos2:" + mediaPlayer.getCurrentPosition());
				} catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class, "", e);
				}
			}
		}
	}

	/**
	 * Returns 0 when playback is not native, there is no player, or the call throws.
	 */
	private int getNativeDuration() {
		int duration = 0;
		if (type == TYPE_NATIVE) {
			if (mediaPlayer != null) {
				try {
					duration = mediaPlayer.getDuration();
				} catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class, "", e);
				}
			}
		}
		return duration;

	}

	/**
	 * Returns 0 when playback is not native, there is no player, or the call throws.
	 */
	private int getPosition() {
		int position = 0;
		if (type == TYPE_NATIVE) {
			if (mediaPlayer != null) {
				try {
					position = mediaPlayer.getCurrentPosition();
				} catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class, "", e);
				}
			}

		}
		return position;

	}

	/**
	 * Takes the three buffer sizes from preferences when bound. If any read throws, all three go
	 * back to their defaults so the values stay mutually consistent.
	 */
	private BasePacketInputStream openInputDataStream(String urlString, ProgressiveErrorListener errorListener)
			throws MalformedURLException, IOException {
		int buffer = DEFAULT_TOTAL_BUFFER_SIZE;
		int initialBuffer = DEFAULT_BUFFER_START_PLAY;
		int resumeDownload = DEFAULT_BUFFER_RESUME_DOWNLOAD;

		if (preferences == null) {
			LogFactory.get().e(MediaPlayerService.class, "Media preferenses is null, maybe service not bind?");
		} else {

			try {
				buffer = preferences.getPrefTotalBufferSize();
				initialBuffer = preferences.getPrefBufferStartPlay();
				resumeDownload = preferences.getPrefBufferResumeDownload();
			} catch (Exception e) {
				LogFactory.get().e(MediaPlayerService.class, "Media preferenses get buffer settings error.", e);
				buffer = DEFAULT_TOTAL_BUFFER_SIZE;
				initialBuffer = DEFAULT_BUFFER_START_PLAY;
				resumeDownload = DEFAULT_BUFFER_RESUME_DOWNLOAD;
			}
		}

		// The reconnecting stream is kept in networkStream because playStream reads its metadata
		// offset. Note that StreamBuffering takes the resume threshold before the start threshold.
		NetworkStreamProvider provider = new NetworkStreamProvider(urlString, 5);
		networkStream = new NetworkReconectingStream(provider);

		StreamBuffering stream = new StreamBuffering(networkStream, buffer, resumeDownload, initialBuffer, false);
		stream.setBufferingListener(streamBufferingListener);

		return stream;
	}

	/**
	 * The default is LQ unless the preferences' default string parses as an integer, and a
	 * non-empty preferred mode overrides it. For example, with default "1", preference "" gives 1,
	 * "2" gives 2, and "x" fails to parse and keeps 1.
	 */
	private int getAudioMode() {
		int defaultAudioMode = LQ_AUDIO_MODE;
		String prefAudioMode = "";
		try {
			if (preferences != null)
				defaultAudioMode = Integer.parseInt(preferences.getAudioModeDefault());
		} catch (Exception e) {
			LogFactory.get().e(MediaPlayerService.class, e.toString());
		}
		try {
			if (preferences != null)
				prefAudioMode = preferences.getPrefAudioMode();
		} catch (RemoteException e) {
			LogFactory.get().e(MediaPlayerService.class, "Can't execute method", e);
		}
		int audioMode = defaultAudioMode;
		if (StringUtils.isNotEmpty(prefAudioMode)) {
			try {
				audioMode = Integer.parseInt(prefAudioMode);
			} catch (Exception e) {
				LogFactory.get().e(MediaPlayerService.class, e.toString());
			}
		}
		return audioMode;
	}

	/**
	 * Polls every 700 ms on its own thread and runs the callback on that thread once state leaves
	 * PLAYING and BUFFERING. It must be started before the stop whose notifyStop releases it; if
	 * state stays active, the thread keeps polling.
	 */
	private void performWhenPlayerStopped(final Runnable startAACPlayer) {
		new Thread(new Runnable() {
			public void run() {
				// poll until the current player leaves the playing/buffering state
				while (getState() == STATE_PLAYING || getState() == STATE_BUFFERING) {
					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
					}
				}
				startAACPlayer.run();
			}
		}, "performWhenPlayerStopped").start();
	}

	/**
	 * Tears down any existing stream player first and retakes the locks that stopCLib released. It
	 * then wires the player callbacks, opens and wraps the data stream, and starts playback or
	 * sends the error broadcast. It always ends in BUFFERING, and onAudioStarted later switches to
	 * PLAYING.
	 */
	private synchronized void playStream(final String url, final int context) {

		if (streamPlayer != null) {
			stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
			lockWifiAndCPU();
		}
		radioInterrupted = false;
		this.url = url;
		this.type = TYPE_CLIB;
		this.context = context;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Both values default to -1 when the service has not stored them yet.
		int sampleRate = settings.getInt("SampleRateFromService", -1);
		int channelCount = settings.getInt("ChannelsCountFromService", -1);

		streamPlayer = new StreamPlayer(audioTrackPool, sampleRate, channelCount);

		Runnable onAudioStarted = new Runnable() {

			@Override
			public void run() {
				notifyPlaying(STATE_PLAYING);
			}
		};

		// May run on the player's thread, so it takes the service monitor. It reports
		// STOP_BY_ERROR and drops the stream and player references.
		Runnable onAudioStoppedOnError = new Runnable() {

			@Override
			public void run() {
				synchronized (MediaPlayerService.this) {
					notifyStop(STATE_STOPPED, STOP_BY_ERROR);
					if (dataStream != null) {
						try {
							dataStream.close();
						} catch (Exception e) {
							LogFactory.get().e(MediaPlayerService.class, e.toString());
						}
						dataStream = null;
					}
					streamPlayer = null;
				}
			}
		};

		streamPlayer.setOnAudioStarted(onAudioStarted);
		streamPlayer.setOnAudioStoppedOnError(onAudioStoppedOnError);

		// Tears down the player and stream. Unless a stop already set STOPPED, it shows buffering
		// and sends the error broadcast so a receiver can replay.
		ProgressiveErrorListener errorListener = new ProgressiveErrorListener() {

			@Override
			public void error(Exception ex) {
				if (streamPlayer != null) {
					streamPlayer.stop();
					streamPlayer = null;
				}
				if (dataStream != null) {
					try {
						dataStream.close();
					} catch (Exception e) {
						LogFactory.get().e(MediaPlayerService.class, e.toString());
					}
					dataStream = null;
				}
				if (state != STATE_STOPPED) {
					notifyBuffering(STATE_BUFFERING, true);
					tryRestartStream();
				}

			}
		};

		streamPlayer.setReopenStream(new Runnable() {

			@Override
			public void run() {
			}
		});

		// Same teardown as the progressive error listener: drop player and stream, then request a
		// restart unless already stopped.
		streamPlayer.setOnError(new Runnable() {

			@Override
			public void run() {
				if (streamPlayer != null) {
					streamPlayer.stop();
					streamPlayer = null;
				}
				if (dataStream != null) {
					try {
						dataStream.close();
					} catch (Exception e) {
						LogFactory.get().e(MediaPlayerService.class, e.toString());
					}
					dataStream = null;
				}
				if (state != STATE_STOPPED) {
					notifyBuffering(STATE_BUFFERING, true);
					tryRestartStream();
				}

			}
		});

		// Work moves to a new thread before the teardown and replay. While attempts remain,
		// playStream is called directly, which does not refill the counter the way playCLib does.
		// With 5 attempts, five decode errors each replay and the sixth goes to tryRestartStream.
		streamPlayer.setOnDecodeError(new Runnable() {

			@Override
			public void run() {

				new Thread(new Runnable() {
					public void run() {
						if (streamPlayer != null) {
							streamPlayer.stop();
							streamPlayer = null;
						}
						if (dataStream != null) {
							try {
								dataStream.close();
							} catch (Exception e) {
								LogFactory.get().e(MediaPlayerService.class, e.toString());
							}
							dataStream = null;
						}
						if (MediaPlayerService.this.restDecodeErrorRetryAttempts > 0) {
							MediaPlayerService.this.restDecodeErrorRetryAttempts--;
							notifyBuffering(STATE_BUFFERING, true);
							playStream(url, context);
							return;
						}

						notifyBuffering(STATE_BUFFERING, true);
						tryRestartStream();
					}
				}, "retryAfterDecodeError").start();

			}
		});

		// A failed open leaves dataStream null, which leads to the error broadcast below.
		try {
			dataStream = openInputDataStream(url, errorListener);
		} catch (Exception e) {
			LogFactory.get().e(MediaPlayerService.class, e.toString(), e);
		}

		// METADATA_ENABLED is the action here. METADATA_HAS is true when the network stream
		// reports a nonzero metadata offset.
		Intent streamIntent = new Intent(METADATA_ENABLED);
		if (dataStream != null) {

			if (networkStream.getMetaDataOffset() == 0)
				streamIntent.putExtra(METADATA_HAS, false);
			else
				streamIntent.putExtra(METADATA_HAS, true);
			sendBroadcast(streamIntent);

			// Wraps the buffered stream with the network stream's metadata offset. The wrapper
			// then replaces dataStream so the player reads from it.
			audioInputStream = new AudioInputStream(dataStream, networkStream.getMetaDataOffset(),
					METADATA_BUFFER_LENGTH);

			// Broadcasts METADATA_RECEIVED only when the parsed metadata contains a StreamTitle
			// entry.
			audioInputStream.setOnMetadataChanged(new Runnable() {

				@Override
				public void run() {

					Map<String, String> map = audioInputStream.getMetadata();
					if (map == null || !map.containsKey("StreamTitle")) {
					} else {

						String streamTitle = map.get("StreamTitle");
						Intent intent = new Intent(METADATA_RECEIVED);
						intent.putExtra(METADATA, streamTitle);
						sendBroadcast(intent);

					}

				}
			});

			// Re-sends METADATA_ENABLED whenever the wrapper's metadata offset changes, using the
			// same zero-means-absent rule.
			audioInputStream.setOnMetadataOffsetChanged(new Runnable() {

				@Override
				public void run() {
					if (audioInputStream.getMetadataOffset() == 0) {
						Intent metadataIntent = new Intent(METADATA_ENABLED);
						metadataIntent.putExtra(METADATA_HAS, false);
						sendBroadcast(metadataIntent);
					} else {
						Intent metadataIntent = new Intent(METADATA_ENABLED);
						metadataIntent.putExtra(METADATA_HAS, true);
						sendBroadcast(metadataIntent);
					}
				}
			});

			audioInputStream.setOnReconnected(new Runnable() {
				@Override
				public void run() {
					Intent reconnectedIntent = new Intent();
					reconnectedIntent.setAction(RECONNECTED_STREAM_ACTION);
					sendBroadcast(reconnectedIntent);
				}
			});

			dataStream = audioInputStream;
		}

		// If opening failed, or a callback already cleared the player, the error broadcast
		// replaces playback.
		if (dataStream != null && streamPlayer != null) {
			streamPlayer.play(dataStream, url, getAudioMode());
		} else {
			tryRestartStream();
		}

		notifyBuffering(STATE_BUFFERING, true);
	}

	/**
	 * Builds a path under external storage at stream-snapshot/<package name>/<name>; returns null
	 * when the file is missing.
	 */
	private InputStream openLocalFileStream(String name) {
		InputStream ins = null;
		String sdCardPath = Environment.getExternalStorageDirectory().toString();

		String fileLocation = sdCardPath + "/stream-snapshot/" + getPackageName() + "/" + name;
		try {
			ins = new FileInputStream(new File(fileLocation));

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

		return ins;
	}

	/**
	 * Does not restart anything itself. It broadcasts the context, notification label,
	 * notification flag and url so a receiver can decide whether to replay.
	 */
	private void tryRestartStream() {
		LogFactory.get().e(MediaPlayerService.class, "in notify error");

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mirabex.tunekast3.errornotify");
		broadcastIntent.putExtra("error context", MediaPlayerService.this.context);
		broadcastIntent.putExtra("error play context", playContext);
		broadcastIntent.putExtra("error show notify", showNotificationMessage);
		broadcastIntent.putExtra("error url", MediaPlayerService.this.url);
		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * The locks are taken before stopIfPlaying, whose stop() releases them. For the native path
	 * they are therefore taken again when the new player is started.
	 */
	private void playFile(final String urlString, final int startPos, final int context) {

		// The start position is stored now under the monitor and consumed later by the prepared
		// listener.
		synchronized (this) {
			radioInterrupted = false;
			nativePosition = startPos;
			lockWifiAndCPU();
		}

		// Everything below runs after the previous native player has been released, or immediately
		// if nothing was active. That is why type, context and url are assigned only here.
		stopIfPlaying(new Runnable() {

			public void run() {
				synchronized (MediaPlayerService.this) {

					type = TYPE_NATIVE;
					MediaPlayerService.this.context = context;
					url = urlString;
					lockWifiAndCPU();
					notifyBuffering(STATE_BUFFERING);
					// A player still present at this point is not reused: it is stopped with
					// STOP_BY_INTERUPT instead of a new one being prepared.
					if (mediaPlayer == null) {
						LogFactory.get().i(MediaPlayerService.class, "start creating player");
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setOnPreparedListener(nativePreparedListener);
						mediaPlayer.setOnErrorListener(mediaPlayerErrorListener);
						mediaPlayer.setOnCompletionListener(nativeCompleteListener);
						mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
						try {
							// Preparation is asynchronous; nativePreparedListener starts playback.
							// A bad source turns into a stop with STOP_BY_ERROR.
							mediaPlayer.setDataSource(url);
							mediaPlayer.prepareAsync();
							LogFactory.get().i(MediaPlayerService.class, "created player");
						} catch (Exception e) {
							LogFactory.get().e(MediaPlayerService.class, "Unexpected error", e);
							stop(true, STOP_BY_ERROR, showNotificationMessage);

						}
					} else {
						LogFactory.get().e(MediaPlayerService.class, "mediaPlayer is not null. Strange...");
						stop(true, STOP_BY_INTERUPT, showNotificationMessage);
					}

				}

			}
		});
	}

	/**
	 * True only while state is PLAYING or BUFFERING; a paused player counts as not working.
	 */
	public boolean isWorking() {
		boolean working = true;
		if (getState() != STATE_PLAYING && getState() != STATE_BUFFERING) {
			LogFactory.get().e(MediaPlayerService.class, "Not playing => stopped");
			working = false;
		}
		return working;

	}

	/**
	 * Must run before the service sends anything, or the action and extra names are null. For
	 * example, appId "app.id" gives BUFFERING_ACTION "app.id.MediaPlayerService.Buffering".
	 */
	public static void initializeStaticValues(String appId) {
		BUFFERING_ACTION = appId + "." + BUFFERING_ACTION_VALUE;
		START_ACTION = appId + "." + START_ACTION_VALUE;
		STOP_ACTION = appId + "." + STOP_ACTION_VALUE;

		START_NATIVE_ACTION = appId + "." + START_NATIVE_ACTION_VALUE;
		STOP_NATIVE_ACTION = appId + "." + STOP_NATIVE_ACTION_VALUE;
		PAUSE_NATIVE_ACTION = appId + "." + PAUSE_NATIVE_ACTION_VALUE;
		RESUME_NATIVE_ACTION = appId + "." + RESUME_NATIVE_ACTION_VALUE;
		BUFFERING_NATIVE_ACTION = appId + "." + BUFFERING_NATIVE_ACTION_VALUE;
		RECONNECTED_STREAM_ACTION = appId + "." + RECONNECTED_STREAM_ACTION_VALUE;

		STOP_CLIB_ACTION = appId + "." + STOP_CLIB_ACTION_VALUE;
		START_CLIB_ACTION = appId + "." + START_CLIB_ACTION_VALUE;
		BUFFERING_CLIB_ACTION = appId + "." + BUFFERING_CLIB_ACTION_VALUE;

		BUFFER_UPDATE_ACTION = appId + "." + BUFFER_UPDATE_ACTION_VALUE;
		BUFFER_STATE_CHANGED_ACTION = appId + "." + BUFFER_STATE_CHANGED_ACTION_VALUE;
		STREAM_BUFERRING_ACTION = appId + "." + STREAM_BUFERRING_ACTION_VALUE;
		TARGET_AMOUNT = appId + "." + TARGET_AMOUNT_ACTION_VALUE;
		LOADED_AMOUNT = appId + "." + LOADED_AMOUNT_ACTION_VALUE;
		BUFFER_PERCENT = appId + "." + BUFFER_PERCENT_ACTION_VALUE;
		PLAY_PERCENT = appId + "." + PLAY_PERCENT_ACTION_VALUE;

		METADATA_RECEIVED = appId + "." + METADATA_RECEIVED_ACTION_VALUE;
		METADATA_ENABLED = appId + "." + METADATA_ENABLED_ACTION_VALUE;
		METADATA_HAS = appId + "." + METADATA_HAS_ACTION_VALUE;
		METADATA = appId + "." + METADATA_ACTION_VALUE;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Playback starts as STOPPED, so the first play request does not try to stop an earlier
		// player.
		state = STATE_STOPPED;

		int audioTrackPoolBufferSize = 300000;
		audioTrackPool = new AudioTrackPool(audioTrackPoolBufferSize);

		LogFactory.get().i(MediaPlayerService.class, "init service");
		telephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Service.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		notificationUtils = new NotificationUtils(getApplicationContext());
		notificationSettings = new NotificationSettings();

		registerReceiver(outgoingCallReceiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
		registerReceiver(getBroadcastErrorReciver(),
				new IntentFilter("com.mirabex.tunekast3.errorNotifyStop"));
		registerReceiver(headphonesReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		registerReceiver(audioBecomingNoisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));

		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);


		// A missing file gives empty Properties, getProperty then returns null, and parseInt
		// throws. The catch leaves sampleRate at 0.
		sampleRate = 0;
		try {
			Properties prop = loadConfigProperties();
			sampleRate = Integer.parseInt(prop.getProperty("sampleRate"));
		} catch (Exception e) {
			LogFactory.get().w(MediaPlayerService.class, "Can't parse sampleRate", e);
		}
		initWifiAndCPULocker();

	}

	/**
	 * Returns empty properties when the asset cannot be opened or read. The stream is closed even
	 * if load fails.
	 */
	private Properties loadConfigProperties()
	{
		Properties properties = new Properties();
		try {
		   InputStream input = getAssets().open("config.properties");
		   try {
		      properties.load(input);
		   } finally {
		      input.close();
		   }
		} catch (IOException e) {
			LogFactory.get().e(MediaPlayerService.class, "can't load config.properies", e);
		}
		return properties;
	}

	/**
	 * Both locks are reference counted, but the guards in lockWifiAndCPU and unlockWifiAndCPU keep
	 * each held at most once, so a single release frees it.
	 */
	private void initWifiAndCPULocker() {
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, BLOOMBERG_WIFI_LOCKER);
		mWifiLock.setReferenceCounted(true);

		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "player_lock");
		wakeLock.setReferenceCounted(true);
	}

	/**
	 * Acquires only locks not already held, so repeated calls from play paths do not stack counts.
	 */
	private void lockWifiAndCPU() {
		if(mWifiLock != null && !mWifiLock.isHeld())
			mWifiLock.acquire();
		if(wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire();
		LogFactory.get().i(MediaPlayerService.class, "LOCK wifi and CPU");
	}

	/**
	 * Releases only held locks, so extra calls from stop paths are harmless.
	 */
	private void unlockWifiAndCPU() {
		if(mWifiLock != null && mWifiLock.isHeld())
			mWifiLock.release();
		if(wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		LogFactory.get().i(MediaPlayerService.class, "UNLOCK wifi and CPU");
	}

	private BroadcastReceiver errorStopBroadcastReciver = null;

	/**
	 * Created once so that onCreate registers and onDestroy unregisters the same instance. A
	 * received intent marks playback stopped with STOP_BY_INTERUPT without touching either player.
	 */
	private BroadcastReceiver getBroadcastErrorReciver() {
		if (errorStopBroadcastReciver == null) {
			errorStopBroadcastReciver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					LogFactory.get().e(MediaPlayerService.class, "in error broadcast reciver");
					notifyStop(STATE_STOPPED, STOP_BY_INTERUPT);
				}
			};
		}
		return errorStopBroadcastReciver;
	}

	/**
	 * Stops the native player without a broadcast and stops any stream, then unregisters
	 * everything registered in onCreate and gives up focus. The one-second sleep runs before the
	 * track pool is shut down, leaving time for the stop thread started above.
	 */
	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
		stop(false, STOP_BY_INTERUPT, showNotificationMessage);
		stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
		unregisterReceiver(getBroadcastErrorReciver());
		notificationUtils.cancelNotification(notificationSettings.getTargetLayoutId());
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(outgoingCallReceiver);
		unregisterReceiver(headphonesReceiver);
		unregisterReceiver(audioBecomingNoisyReceiver);
		audioManager.abandonAudioFocus(onAudioFocusChangeListener);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LogFactory.get().e(MediaPlayerService.class, "", e);
		}
		LogFactory.get().i(MediaPlayerService.class, "-----------stopping audio track pool--------");
		audioTrackPool.onDestroy();
		LogFactory.get().i(MediaPlayerService.class, "-----------audio track pool stopped--------");
		LogFactory.get().i(MediaPlayerService.class, "-----------service stopped--------");

	}

	/**
	 * Each method forwards to the service; calls arrive on binder threads, not the main thread.
	 */
	private final IMediaService.Stub m_binder = new IMediaService.Stub() {

		@Override
		public int state() {
			return getState();
		}

		@Override
		public void stop(boolean showNotificationMessage) {
			MediaPlayerService.this.stop(true, MediaPlayerService.STOP_BY_USER, showNotificationMessage);
		}

		@Override
		public void stopContext(int stopContext, boolean showNotificationMessage) {
			MediaPlayerService.this.stop(true, stopContext, showNotificationMessage);
		}

		// The string context becomes the notification label, and the content is tagged as
		// CONTEXT_FILE.
		@Override
		public void playNative(String context, String url, int startPostion, boolean showNotificationMessage) {
			playContext = context;
			MediaPlayerService.this.createNativePlayer(url, startPostion, CONTEXT_FILE, showNotificationMessage);
		}

		// The int parameter named playContext is the CONTEXT_ value for playback; the string
		// context goes to the playContext field.
		@Override
		public void playNativeContext(String context, String url, int startPostion, int playContext,
									  boolean showNotificationMessage) {
			MediaPlayerService.this.playContext = context;
			MediaPlayerService.this.createNativePlayer(url, startPostion, playContext, showNotificationMessage);
		}

		@Override
		public void stopNative(boolean showNotificationMessage) {
			MediaPlayerService.this.stop(true, STOP_BY_USER, showNotificationMessage);
		}

		@Override
		public void stopNativeContext(int stopContext, boolean showNotificationMessage) {
			MediaPlayerService.this.stop(true, stopContext, showNotificationMessage);
		}

		@Override
		public void notifySongChanged(String title) throws RemoteException {
			MediaPlayerService.this.notifySongChanged(title);

		}

		@Override
		public String getUrl() throws RemoteException {
			return url;
		}

		@Override
		public void pause(boolean showNotificationMessage) throws RemoteException {
			pauseNative(showNotificationMessage);
		}

		@Override
		public void resume(boolean showNotificationMessage) throws RemoteException {
			resumeNative(showNotificationMessage);

		}

		@Override
		public int getNativePosition() throws RemoteException {
			return getPosition();
		}

		@Override
		public int getDuration() throws RemoteException {
			return getNativeDuration();
		}

		@Override
		public void seek(int postion) throws RemoteException {
			seekNative(postion);
		}

		@Override
		public void playCLib(String context, String url, boolean showNotificationMessage) throws RemoteException {
			playContext = context;
			MediaPlayerService.this.playCLib(url, CONTEXT_STREAM, showNotificationMessage);
		}

		@Override
		public void playCLibContext(String context, String url, int playContext, boolean showNotificationMessage) {
			MediaPlayerService.this.playContext = context;
			MediaPlayerService.this.playCLib(url, playContext, showNotificationMessage);
		}

		@Override
		public void stopCLib(boolean showNotificationMessage) throws RemoteException {
			MediaPlayerService.this.stopCLib(STOP_BY_USER, showNotificationMessage);
		}

		@Override
		public void stopCLibContext(int stopContext, boolean showNotificationMessage) throws RemoteException {
			MediaPlayerService.this.stopCLib(stopContext, showNotificationMessage);
		}

		@Override
		public int getType() throws RemoteException {
			return MediaPlayerService.this.getType();
		}

		@Override
		public int getContext() throws RemoteException {
			return MediaPlayerService.this.getContext();
		}

		@Override
		public void setMediaPreferences(IMediaPreferences preferences) throws RemoteException {
			MediaPlayerService.this.preferences = preferences;
		}

		// Copies each notification field into the shared settings used by every notification
		// update.
		@Override
		public void setMediaNotifications(IMediaNotifications notifications) throws RemoteException {

			notificationSettings.setTitle(notifications.getNotificationTitle());
			notificationSettings.setText(notifications.getNotificationMessage());
			notificationSettings.setIcon(notifications.getNotificationIconId());
			notificationSettings.setTargetLayoutId(notifications.getTargetLayoutId());
			notificationSettings.setPendingIntent(notifications.getPendingIntent());

		}

		@Override
		public boolean isMediaPreferencesReady() throws RemoteException {
			// True once a client has supplied preferences, after which buffer sizes and audio mode
			// come from them.
			return preferences != null;
		}

		@Override
		public boolean isWorking() throws RemoteException {
			return MediaPlayerService.this.isWorking();
		}

		// Stored and returned for clients; the service's playback code does not read it.
		@Override
		public String getEpisodeAudioUrl() throws RemoteException {
			return episodeAudioUrl;
		}

		@Override
		public void setEpisodeAudioUrl(String audioUrl) throws RemoteException {
			episodeAudioUrl = audioUrl;
		}

	};

	private String episodeAudioUrl = "";


	/**
	 * Requests focus, stops an active stream if one is playing, then hands off to playFile, which
	 * stops any native playback before preparing the new source.
	 */
	public void createNativePlayer(String urlString, int startPos, int context, boolean showNotificationMessage) {

		this.showNotificationMessage = showNotificationMessage;

		audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

		if (getState() == STATE_PLAYING || getState() == STATE_BUFFERING || getState() == STATE_PAUSED) {
			if (getType() == TYPE_CLIB)
				stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
		}
		playFile(urlString, startPos, context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}

	/**
	 * Stop without a follow-up callback.
	 */
	public void stop(boolean isNotifyStopped, int stopContext, boolean showNotificationMessage) {
		stop(isNotifyStopped, stopContext, showNotificationMessage, null);
	}

	/**
	 * Releases the locks at once but does the player work on a thread that must wait for this
	 * monitor, so it runs after the caller returns. The position is captured only if the player
	 * was playing, and the callback runs under the monitor after the stop broadcast. Streams are
	 * not touched; they stop through stopCLib.
	 */
	public synchronized void stop(final boolean isNotifyStopped, final int stopContext,
								  boolean showNotificationMessage, final Runnable callback) {
		LogFactory.get().e(MediaPlayerService.class, "Operation in progress: " + operationInProgress);
		LogFactory.get().i(MediaPlayerService.class, "Stopping player");

		operationInProgress = true;

		unlockWifiAndCPU();

		this.showNotificationMessage = showNotificationMessage;
		Thread t = new Thread("stop") {
			@Override
			public void run() {
				synchronized (MediaPlayerService.this) {
					int position = POSITION_NOT_USED;
					if (mediaPlayer != null) {
						LogFactory.get().i(MediaPlayerService.class, "stopping audio");
						try {
							if (mediaPlayer.isPlaying()) {
								position = mediaPlayer.getCurrentPosition();
							}
							mediaPlayer.stop();
						} catch (Exception e) {
							LogFactory.get().e(MediaPlayerService.class, "stopping error:", e);
						}
						try {
							mediaPlayer.release();
						} catch (Exception e) {
							LogFactory.get().e(MediaPlayerService.class, "release error:", e);
						}
						mediaPlayer = null;
					}

					LogFactory.get().i(MediaPlayerService.class, "closing server");

					if (isNotifyStopped)
						notifyStop(STATE_STOPPED, stopContext, position);

					operationInProgress = false;
					if(callback != null) {
						callback.run();
					}
				}
			}
		};

		t.start();

	}

	/**
	 * Stores the title and updates the notification now only while playing; otherwise it appears
	 * at the next notifyPlaying.
	 */
	public void notifySongChanged(String title) {
		songTitle = title;
		if (getState() == STATE_PLAYING && showNotificationMessage) {
			notificationUtils.notifyMessage(songTitle, notificationSettings);
		}
	}

	/**
	 * Ignores empty urls and refills the decode retry count on every call. If another player type
	 * is active, start is deferred to the poller, and the old player is stopped and the locks
	 * retaken because stop released them. Otherwise the stream starts on this thread.
	 */
	public synchronized void playCLib(final String url, final int context, final boolean showNotificationMessage) {
		if (StringUtils.isNotEmpty(url)) {
			this.showNotificationMessage = showNotificationMessage;
			audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			lockWifiAndCPU();
			boolean needStopNotCPlayer = false;
			if (getState() == STATE_PLAYING || getState() == STATE_BUFFERING || getState() == STATE_PAUSED) {
				if (getType() != TYPE_CLIB)
					needStopNotCPlayer = true;
			}
			// Sets state to BUFFERING before any stop. The poller then waits until the stop
			// thread's notifyStop sets STOPPED, which is why the stop below passes true.
			notifyBuffering(STATE_BUFFERING);

			final Runnable startAACPlayer = new Runnable() {
				public void run() {
					LogFactory.get().i(MediaPlayerService.class, "starting CLib Player");
					restDecodeErrorRetryAttempts = DECODE_ERROR_RETRY_ATTEMPTS;
					MediaPlayerService.this.playStream(url, context);
				}
			};

			if (needStopNotCPlayer) {
				performWhenPlayerStopped(startAACPlayer);
				stop(true, STOP_BY_INTERUPT, showNotificationMessage);
				lockWifiAndCPU();
			} else {
				// playStream is synchronized on the same monitor, which this thread already holds,
				// so the call proceeds at once.
				startAACPlayer.run();
			}


		}
	}

	/**
	 * Releases the locks, stops the player and broadcasts a stop only if a player existed, then
	 * closes the data stream. A second call therefore sends no broadcast.
	 */
	public synchronized void stopCLib(int stopContext, boolean showNotificationMessage) {
		this.showNotificationMessage = showNotificationMessage;
		unlockWifiAndCPU();
		if (streamPlayer != null) {
			streamPlayer.stop();
			streamPlayer = null;
			notifyStop(STATE_STOPPED, stopContext);
		}
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception e) {
				LogFactory.get().e(MediaPlayerService.class, e.toString());
			}
			dataStream = null;
		}
	}

	public int getState() {
		return state;
	}

	public int getType() {
		return type;
	}

	public int getContext() {
		return context;
	}
}

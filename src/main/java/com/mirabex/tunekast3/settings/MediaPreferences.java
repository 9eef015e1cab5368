/*
 * Reads playback settings for the media library. Each Pref getter looks up, in the default
 * SharedPreferences, a key whose name is itself a string resource. The Default and Text getters
 * read resource values directly. String prefs fall back to an empty string, so the caller has to
 * apply the matching resource default. Int prefs fall back to their integer resource default
 * inside this class.
 */
package com.mirabex.tunekast3.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.mirabex.media.IMediaPreferences;
import com.mirabex.tunekast3.R;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Reads playback settings, e.g. buffer size, from preferences and resources
 */
public class MediaPreferences implements IMediaPreferences {
	
	private Context context;
	private SharedPreferences sharedPreferences;
	
	@Inject
	public MediaPreferences(Provider<Context> context){
		
		// The provider is read only here, so every later lookup uses the context obtained at
		// construction.
		this.context = context.get();
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.get());
	}

	@Override
	public IBinder asBinder() {
		return null;
	}

	@Override
	public String getAudioModeDefault() throws RemoteException {
		return context.getString(R.string.audio_mode_default);
	}

	@Override
	public String getPrefAudioMode() throws RemoteException {
		// Returns "" when the key was never stored. getAudioModeDefault is not applied here.
		return sharedPreferences.getString(context.getString(R.string.pref_audio_mode), "");
	}

	@Override
	public String getDefaultPlayContext() throws RemoteException {
		return context.getString(R.string.default_play_context);
	}

	@Override
	public boolean getPrefExtraBuff() throws RemoteException {
		// Extra buffering counts as on when nothing is stored.
		return sharedPreferences.getBoolean(context.getString(R.string.pref_extra_buff), true);
	}

	@Override
	public String getTextTotalBuffer() throws RemoteException {
		return context.getString(R.string.text_total_buffer);
	}

	@Override
	public String getPrefStartBuff() throws RemoteException {
		return sharedPreferences.getString(context.getString(R.string.pref_start_buff), "");
	}

	@Override
	public String getTextStartDefault() throws RemoteException {
		return context.getString(R.string.text_start_default);
	}

	@Override
	public String getPrefRestartThreshold() throws RemoteException {
		return sharedPreferences.getString(context.getString(R.string.pref_restart_threshold), "");
	}

	@Override
	public String getTextRestartDefault() throws RemoteException {
		return context.getString(R.string.text_restart_default);
	}

	@Override
	public String getPrefPauseThreshold() throws RemoteException {
		return sharedPreferences.getString(context.getString(R.string.pref_pause_threshold), "");
	}

	@Override
	public String getTextPauseDefault() throws RemoteException {
		return context.getString(R.string.text_pause_default);
	}

	@Override
	public String getPrefChunkSize() throws RemoteException {
		return sharedPreferences.getString(context.getString(R.string.pref_chunk_size), "");
	}

	@Override
	public String getTextChunkDefault() throws RemoteException {
		return context.getString(R.string.text_chunk_default);
	}

	@Override
	public int getPrefTotalBufferSize() {
		// The integer resource default is used when the key is absent. If a non-int value was
		// stored under this key, getInt throws ClassCastException.
		return sharedPreferences.getInt(context.getString(R.string.pref_total_buffer_size),
				getDefaultTotalBufferSize());
	}

	@Override
	public int getDefaultTotalBufferSize() {
		// Resources.getInteger throws NotFoundException if the resource is missing. The two other
		// int defaults below behave the same way.
		return context.getResources().getInteger(R.integer.total_buffer_size_default);
	}

	@Override
	public int getPrefBufferStartPlay() {
		return sharedPreferences.getInt(context.getString(R.string.pref_buffer_start_play),
				getDefaultBufferStartPlay());
	}

	@Override
	public int getDefaultBufferStartPlay() {
		return context.getResources().getInteger(R.integer.buffer_start_play_default);
	}

	@Override
	public int getPrefBufferResumeDownload() {
		return sharedPreferences.getInt(context.getString(R.string.pref_buffer_resume_download),
				getDefaultBufferResumeDownload());
	}

	@Override
	public int getDefaultBufferResumeDownload() {
		return context.getResources().getInteger(R.integer.buffer_resume_download_default);
	}
}

package com.mirabex.media;

import com.mirabex.media.IMediaPreferences;
import com.mirabex.media.IMediaNotifications;

// MediaPlayerService's binder: the live stream (CLib) and native (MediaPlayer) playback.
interface IMediaService {
	int state();
	void stop(boolean showNotificationMessage);
	void stopContext(int stopContext, boolean showNotificationMessage);
	void playNative(String context, String url, int startPostion, boolean showNotificationMessage);
	void playNativeContext(String context, String url, int startPostion, int playContext, boolean showNotificationMessage);
	void stopNative(boolean showNotificationMessage);
	void stopNativeContext(int stopContext, boolean showNotificationMessage);
	void notifySongChanged(String title);
	String getUrl();
	void pause(boolean showNotificationMessage);
	void resume(boolean showNotificationMessage);
	int getNativePosition();
	int getDuration();
	void seek(int postion);
	void playCLib(String context, String url, boolean showNotificationMessage);
	void playCLibContext(String context, String url, int playContext, boolean showNotificationMessage);
	void stopCLib(boolean showNotificationMessage);
	void stopCLibContext(int stopContext, boolean showNotificationMessage);
	int getType();
	int getContext();
	void setMediaPreferences(IMediaPreferences preferences);
	void setMediaNotifications(IMediaNotifications notifications);
	boolean isMediaPreferencesReady();
	boolean isWorking();
	String getEpisodeAudioUrl();
	void setEpisodeAudioUrl(String audioUrl);
}

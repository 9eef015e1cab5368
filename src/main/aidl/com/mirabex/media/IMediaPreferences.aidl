package com.mirabex.media;

// Playback settings the app hands to MediaPlayerService (buffer sizes, audio mode, texts).
interface IMediaPreferences {
	String getAudioModeDefault();
	String getPrefAudioMode();
	String getDefaultPlayContext();
	boolean getPrefExtraBuff();
	String getTextTotalBuffer();
	String getPrefStartBuff();
	String getTextStartDefault();
	String getPrefRestartThreshold();
	String getTextRestartDefault();
	String getPrefPauseThreshold();
	String getTextPauseDefault();
	String getPrefChunkSize();
	String getTextChunkDefault();
	int getPrefTotalBufferSize();
	int getDefaultTotalBufferSize();
	int getPrefBufferStartPlay();
	int getDefaultBufferStartPlay();
	int getPrefBufferResumeDownload();
	int getDefaultBufferResumeDownload();
}

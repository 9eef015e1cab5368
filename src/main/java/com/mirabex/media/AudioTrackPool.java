/*
 * Shares a pool of Android AudioTrack objects among many writers and lets only one facade own the
 * active track at a time. Callers get an AudioTrackFacade from getFacade, call init with a sample
 * rate and channel count, then play, write 16-bit PCM and release. Each facade call goes to a
 * synchronized pool method tagged with the facade id, and onDestroy stops and releases every
 * pooled track.
 */
package com.mirabex.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.Map;

/**
 *  AudioTrackPool collection - for atomic operation combination with synchronized
 */
public class AudioTrackPool {
	private static final boolean ADDITIONAL_LOGS = false;
	
	/**
	 * Buffer size passed to every AudioTrack the pool creates, including re-created ones.
	 */
	private final int sampleBufferSize;
	/**
	 * Id of the facade that owns the active track; -1 means no owner, and no facade can match it
	 * because ids start at 0.
	 */
	private int currentFacadeId = -1;
	private int nextFacadeId = 0;
	private AudioTrack currentAudioTrack = null;
	private AudioTrackParams currentAudioTrackParams = null;
	
	/**
	 * Holds one track per distinct format, keyed by value, so going from 44100 Hz stereo to 22050
	 * Hz mono and back reuses the first track instead of building a new one.
	 */
	private Map<AudioTrackParams, AudioTrack> tracks = new HashMap<AudioTrackParams, AudioTrack>();
	private boolean destroyed = false;
	
	/**
	 * 
	 * @param sampleBufferSize The total size (in data element) of the buffer
	 *            you will later write audio data. The total size in bytes you
	 *            can get with getInputBufferSize.
	 */
	public AudioTrackPool(int sampleBufferSize) {
		this.sampleBufferSize = sampleBufferSize;
	}
	
	
	/**
	 * Always stops the active track first, then looks up or builds a track only when the format
	 * differs from the active one, so repeating the same format resumes the same track.
	 */
	private void activateAudioTrack(AudioTrackParams audioTrackParams) {
		if(currentAudioTrack!=null){
			stopAudioTrack(currentAudioTrack);
		}
		
		if( (currentAudioTrackParams == null) || (currentAudioTrackParams.equals(audioTrackParams)==false)){
			// A channel count of 1 maps to mono, and any other value, such as 6, maps to stereo.
			if(tracks.containsKey(audioTrackParams) == false){		
				//create track for these params
				tracks.put(
						audioTrackParams, 
						new AudioTrack(
								AudioManager.STREAM_MUSIC, 
								audioTrackParams.sampleRate,
								audioTrackParams.channelsCount == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
								AudioFormat.ENCODING_PCM_16BIT,
								sampleBufferSize,
								AudioTrack.MODE_STREAM
								)
						);
			}//else - track already contains in tracks collection
			
			currentAudioTrack = tracks.get(audioTrackParams);
			currentAudioTrackParams = audioTrackParams;
			
			// An uninitialized track cannot play, so every pooled track is stopped if initialized
			// and then released, the map is emptied, and one fresh track is tried for the
			// requested format.
			if(currentAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED){
				LogFactory.get().w(AudioTrackPool.class, "AudioTrack problem: state = STATE_UNINITIALIZED, try re-create AudioTrack. Params="+audioTrackParams);
				
				//Uninitialized track. Try re-create.
				for(AudioTrack track: tracks.values()){
					if(track.getState() == AudioTrack.STATE_INITIALIZED){
						track.stop();
					}
					track.release();
				}
				tracks.clear();
				
				currentAudioTrack.release();
					
				AudioTrack newAudioTrack =  new AudioTrack(
						AudioManager.STREAM_MUSIC, 
						audioTrackParams.sampleRate,
						audioTrackParams.channelsCount == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						AudioFormat.ENCODING_PCM_16BIT,
						sampleBufferSize,
						AudioTrack.MODE_STREAM
						);
				if(newAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED){
					currentAudioTrack = newAudioTrack;
					tracks.put(audioTrackParams, newAudioTrack);
					
					LogFactory.get().e(AudioTrackPool.class, "AudioTrack re-created successfuly");
				}else{
					LogFactory.get().e(AudioTrackPool.class, "AudioTrack re-created fail: state = STATE_UNINITIALIZED, again. Params="+audioTrackParams);
					// After a second failure both current fields are cleared, so the pool has no
					// active track until a later init activates one.
					currentAudioTrack = null;
					currentAudioTrackParams = null;
				}
			}
		}
	}
	
	private void stopAudioTrack(AudioTrack track){
		//apply flush for really stop playing audio samples, then pause for drop out of playing state.
		track.flush();
		track.pause();
	}
	
	private synchronized void init(int facadeId, int sampleRate, int channelsCount){
		// Does nothing after onDestroy, or when this facade already owns the track; in that case
		// new format values are ignored, so a facade must release before it changes format.
		if((destroyed == true) || (this.currentFacadeId == facadeId)){
			return;
		}
		
		activateAudioTrack(new AudioTrackParams(sampleRate, channelsCount));
		// When another facade takes ownership, the previous owner stops being current and its
		// later writes are dropped.
		currentFacadeId = facadeId;
	}

	private synchronized void play(int facadeId){
		if(currentAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED){
			LogFactory.get().e(AudioTrackPool.class, "Play, TRACK IS UNINITIALIZED!!!");
		}

		if(this.currentFacadeId == facadeId){
			currentAudioTrack.play();
		}
	}
	
	private synchronized int write(int facadeId, short[] samples, int offsetInShorts, int sizeInShorts){
		if((destroyed == false) && (this.currentFacadeId == facadeId)){
			int result = currentAudioTrack.write(samples, offsetInShorts, sizeInShorts);
			if(result<0){
				LogFactory.get().w(AudioTrackPool.class, "write of facadeId="+facadeId+" returns "+ result);
			}
			
			return result;
		}

		// A facade that is not current, or a destroyed pool, reports the whole chunk as written,
		// so its write loop keeps moving without producing sound.
		return sizeInShorts; 
	}
	
	private synchronized void release(int facadeId){
		if((destroyed == false) && (this.currentFacadeId == facadeId)){
			stopAudioTrack(currentAudioTrack);
			currentFacadeId = -1;
		}
	}
	
	public synchronized AudioTrackFacade getFacade(){
		// Ids count up from 0 in each pool: the first facade gets 0 and the second gets 1.
		return new AudioTrackFacade(nextFacadeId++);
	}
	
	public synchronized void onDestroy(){
		if(destroyed==false){
			destroyed = true;
			
			if(currentAudioTrack!=null){
				stopAudioTrack(currentAudioTrack);
			}
			
			for(AudioTrack track: tracks.values()){
				stopAudioTrack(track);
				track.release();
			}
			tracks.clear();
		}
	}
	
	/**
	 * Facade which restrict write when AudioTrack busy (write in another thread, or recreate)
	 */
	public class AudioTrackFacade{
		private int facadeId;
		
		private AudioTrackFacade(int facadeId){
			this.facadeId = facadeId;
		}
		
		public void init(int sampleRate, int channelsCount){
			AudioTrackPool.this.init(facadeId, sampleRate, channelsCount);
		}
		
		public void play(){
			AudioTrackPool.this.play(facadeId);
		}
		
		/**
		 * Also synchronized on the facade, so threads that share one facade write one chunk at a
		 * time.
		 */
		public synchronized int write(short[] samples, int offsetInShorts, int sizeInShorts){
			return AudioTrackPool.this.write(facadeId, samples, offsetInShorts, sizeInShorts);
		}
		
		public synchronized void release(){
			AudioTrackPool.this.release(facadeId);
		}
	}
	
	private static class AudioTrackParams{
		private int sampleRate;
		private int channelsCount;
		
		public AudioTrackParams(int sampleRate, int channelsCount){
			this.sampleRate = sampleRate;
			this.channelsCount = channelsCount;
		}
		
		@Override
		public int hashCode() {
			// Integer.hashCode returns the value itself, so 44100 Hz stereo hashes to 44102.
			return Integer.valueOf(sampleRate).hashCode() + Integer.valueOf(channelsCount).hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			
			if (AudioTrackParams.class.isAssignableFrom(o.getClass())){
				AudioTrackParams audioTrackParams = (AudioTrackParams)o;
				
				if( (audioTrackParams.channelsCount == channelsCount) &&
					(audioTrackParams.sampleRate == sampleRate) ){
					result = true;
				}else{
					result = false;
				}
			}
			
			return result;
		}
		
		@Override
		public String toString() {
			return "Samplerate=" + sampleRate + " channels=" + channelsCount;
		}
	}
}

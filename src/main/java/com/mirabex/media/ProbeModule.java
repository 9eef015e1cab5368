/*
 * Probes an audio stream to learn its sample rate and channel count before playback. getStreamInfo
 * maps the stream format and audio mode to a decoder type, creates and initializes a decoder, then
 * loops: fillBuffer reads packet data into a buffer and the decoder tries to prepare on it, each
 * successful prepare being recorded as a sample. When enough samples are collected, or enough
 * agree early, the most frequent rate and channel pair is returned. Failures run one of two
 * callbacks and return null, and thread interruption releases the decoder and returns null.
 */
package com.mirabex.media;

import com.mirabex.media.decoder.Decoder;
import com.mirabex.media.decoder.DecoderFactory;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;
import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProbeModule {
	private static final boolean DECODER_ADDITIONAL_LOGS = false;
	/**
	 * Maximum number of successful prepares recorded as samples.
	 */
	private final static int NEED_TO_COLLECT = 10;
	/**
	 * Once this many samples or fewer remain to collect, probing stops early if every sample so
	 * far had the same rate and channels.
	 */
	private final static int MAY_REST_COLLECTIONS_IF_STABLE = 5;
	
	private final static boolean DEBUG_MODE = false;
	
	/**
	 * Value pair used as a map key; equals and hashCode cover both fields so identical readings
	 * are counted together.
	 */
	public class StreamInfo{
		private int sampleRate;
		private int channels;
		public StreamInfo(int sampleRate, int channels){
			this.sampleRate = sampleRate;
			this.channels = channels;
		}
		public int getSampleRate() {
			return sampleRate;
		}
		public int getChannels() {
			return channels;
		}
		@Override
		public int hashCode(){
			final int prime = 31;
			int result = 1;
			result = prime * result + channels;
			result = prime * result + sampleRate;
			return result;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StreamInfo other = (StreamInfo) obj;
			if (channels != other.channels)
				return false;
			if (sampleRate != other.sampleRate)
				return false;
			return true;
		}
	}
	
	/**
	 * Both AAC formats use the same decoder in either quality mode; any other mode throws a
	 * RuntimeException, which the IOException handler in getStreamInfo does not catch, and an
	 * unrecognized stream type returns -1.
	 */
	private int getDecoderType(int streamType, int audioMode) throws IOException, InterruptedException{
        int decoderType = -1;
        
        switch (streamType) {
            case StreamPlayer.AACP_FORMAT:
            case StreamPlayer.AAC_FORMAT:
                if (audioMode == StreamPlayer.LQ_AUDIO_MODE){
                	decoderType = DecoderFactory.FFMPEG_AAC;
                }else if (audioMode == StreamPlayer.HQ_AUDIO_MODE){
                	decoderType = DecoderFactory.FFMPEG_AAC;
                }else{
                	throw new RuntimeException("unknown audio mode = " + audioMode);
                }
                break;

            case StreamPlayer.MP3_FORMAT:
                decoderType = DecoderFactory.FFMPEG_MP3;
                break;
            case StreamPlayer.UNKNOWN_FORMAT:
            	decoderType = DecoderFactory.UNKNOWN;
            	break;

            default:
                LogFactory.get().e(ProbeModule.class, "unknown streamType = " + streamType);
                break;
        }
        return decoderType;
	}
	
	/*
	 * Return StreamInfo. If some errors occured return null.
	 * onError used to notify about FAILED status
	 * onAudioStoppedOnError is run when the decoder can't be initialized or prepared.
	 * 
	 */
	public StreamInfo getStreamInfo(DecoderFactory decoderFactory, final String url, int streamType, int audioMode,  
			final BasePacketInputStream is, int sampleRateHint, int channelsCountHint, Runnable onError, Runnable onAudioStoppedOnError, StoppedState stoppedState) throws InterruptedException{
		int decoderType;
		try {
			decoderType = getDecoderType(streamType, audioMode);
			// Types 4 and -1 are handled as unsupported: onError runs and no decoder is created.
			if(decoderType == DecoderFactory.UNKNOWN || decoderType == -1){ //UNKNOWN
				LogFactory.get().e(ProbeModule.class, "Decoder type is UNKNOWN");
				if(onError != null)
					onError.run(); 
				return null;
			}
			// The hints are only logged here; probing does not use them.
			if(sampleRateHint != -1 && channelsCountHint != -1)
			{
				LogFactory.get().i(ProbeModule.class, String.format("sampleRateHint: %d, channelsCountHint: %d",sampleRateHint, channelsCountHint));
			}
			
			final Decoder probeDecoder = decoderFactory.createDecoder(decoderType);
			
			if(Thread.interrupted()){
				return null;
			}
			
			if (probeDecoder.init(-1, DECODER_ADDITIONAL_LOGS)) {
				Map<StreamInfo, Integer> streamInfoCounts = new HashMap<StreamInfo, Integer>();
				
				int toCollect = NEED_TO_COLLECT;
				
				// The probe buffer matches the decoder's own input size, and fillBuffer fills it
				// up to that size minus any bytes left from the last decode.
				int inputBufferSize = probeDecoder.getInputBufferSize();

				byte[] buffer = new byte[inputBufferSize];
				// tryCount drops on every pass, including successful sampling passes, so a prepare
				// failure late in sampling has fewer tries left.
				int tryCount = StreamPlayer.TRIES_COUNT;
				
				boolean prepared;
				do {
					tryCount--;

					int filledBytes;
					try {
						filledBytes = fillBuffer(stoppedState, is, buffer, probeDecoder, inputBufferSize);
					} catch (IOException e) {
						LogFactory.get().e(ProbeModule.class, "Can't fill buffer", e);
						probeDecoder.release();
						if(onError != null)
							onError.run();
						return null;
					} catch (InterruptedException e) {
						probeDecoder.release();
						throw e;
					}
					if(Thread.interrupted()){
						probeDecoder.release();
						return null;
					}
					
					prepared = probeDecoder.prepare(buffer, filledBytes);
					
					if(Thread.interrupted()){
						probeDecoder.release();
						return null;
					}
					
					// On a failed prepare the decoder is released and re-initialized for another
					// pass; when the tries are used up, onAudioStoppedOnError runs and null is
					// returned.
					if (!prepared) {
						if(Thread.interrupted()){
							probeDecoder.release();
							return null;
						}
						if (tryCount <= 0) {
							probeDecoder.release();
							if(onAudioStoppedOnError != null)
								onAudioStoppedOnError.run(); 
							LogFactory.get().e(ProbeModule.class, "can't prepare Decoder ("
									+ probeDecoder.getClass() + ")");
							return null;
						}
						if(Thread.interrupted()){
							probeDecoder.release();
							return null;
						}
						LogFactory.get().e(ProbeModule.class, "trying reinit decoder");
						probeDecoder.release();

						if (!probeDecoder.init(-1,
								DECODER_ADDITIONAL_LOGS)) {
							if(onAudioStoppedOnError != null)
								onAudioStoppedOnError.run(); 
							LogFactory.get()
									.e(ProbeModule.class,
											"can't re-init AACDecoder ("
													+ probeDecoder.getClass()
													+ ")");
							return null;
						}
					}
					else {
						// Trace: toCollect goes 10 to 5 over the first five recorded samples; on
						// the next successful prepare, if all five agreed, the loop ends without
						// recording it, otherwise sampling continues until toCollect hits 0 and
						// one more successful prepare ends the loop.
						boolean enoughDiffSamples = false;
						if (toCollect <= MAY_REST_COLLECTIONS_IF_STABLE){
							if(streamInfoCounts.size() == 1)
								enoughDiffSamples = true;
						}
						
						if(toCollect > 0 && !enoughDiffSamples){
							// Forcing prepared to false keeps the loop running while samples are
							// still being collected.
							prepared = false;
						
							LogFactory.get()
								.i(ProbeModule.class,
									"Collecting info SampleRate="
										+ probeDecoder.getSamplerate()
										+ " channels="
										+ probeDecoder.getChannelsCount());
							toCollect--;
							StreamInfo info = new StreamInfo(probeDecoder.getSamplerate(), probeDecoder.getChannelsCount());
							if(!streamInfoCounts.containsKey(info))
								streamInfoCounts.put(info, 1);
							else
								streamInfoCounts.put(info, streamInfoCounts.get(info)+1);
						}
					}
					if(Thread.interrupted()){
						probeDecoder.release();
						return null;
					}
				} while (!prepared);
				
				probeDecoder.release();
				
				LogFactory.get().i(ProbeModule.class, "Collected infos:");
				StreamInfo bestStreamInfo = null;
				int bestCount = 0;
				// Picks the pair with the highest count; on a tie the first entry met in HashMap
				// iteration order wins, because only a strictly greater count replaces it.
				for(Map.Entry<StreamInfo, Integer> info: streamInfoCounts.entrySet()){
					LogFactory.get().i(ProbeModule.class, "SampleRate="+info.getKey().getSampleRate()+" channels="+info.getKey().getChannels()+" count="+info.getValue());
					if(info.getValue()>bestCount){
						bestCount = info.getValue();
						bestStreamInfo = info.getKey();
					}
				}
				if(bestStreamInfo != null){
					LogFactory.get().i(ProbeModule.class, "Better SampleRate="+bestStreamInfo.getSampleRate()+" channels="+bestStreamInfo.getChannels());
					return bestStreamInfo;
				}else{
					LogFactory.get().e(ProbeModule.class, "Can't find Better stream params");
					if(onAudioStoppedOnError != null)
						onAudioStoppedOnError.run();
					return null;
				}
			} else {
				if(onAudioStoppedOnError != null)
					onAudioStoppedOnError.run(); 
				LogFactory.get().i(ProbeModule.class, "can't init AACDecoder ("
						+ probeDecoder.getClass() + ")");
			}
		} catch (IOException e) {
			LogFactory.get().e(ProbeModule.class, "Can't get decoder type", e);
			if(onError != null)
				onError.run();
		}
		return null;
	}

	/**
	 * Returns the number of bytes read into the buffer from offset 0, or 0 without reading when
	 * the decoder does not need a refill. Example: a 4096-byte input buffer with 96 bytes left
	 * from the last decode gives needBytes 4000; reads of 1500, 1500 and 1000 reach 4000 and stop
	 * the loop.
	 */
	private int fillBuffer(StoppedState stoppedState, final BasePacketInputStream is, final byte[] buffer, Decoder probeDecoder,
			int inputBufferSize) throws IOException, InterruptedException{
		int needBytes = inputBufferSize - probeDecoder.getLeftBytesAfterLastDecode();

		int filledBytes = 0;
		if(probeDecoder.isNeedRefillBufferAfterLastDecode()){
			// Reading also stops as soon as the player is stopped or stopping, returning whatever
			// has been filled so far.
			while(!stoppedState.getStopped() && !stoppedState.getStopping()){
				
				final int finalRead = filledBytes;
				final int finalNeedBytes = needBytes;
				InterruptableRead<Integer, IOException> interruptableRead = new InterruptableRead<Integer, IOException>() {
					@Override
					protected Integer read() throws IOException {
						Integer read = 0;
						if(is != null && buffer != null)
						{
							BasePacketInputStream.ReadResult readResult;
							// Reconnected packets are skipped by reading again; data packets
							// supply the byte count, and any other packet type yields -1.
							do{
								readResult = is.read(buffer, finalRead, finalNeedBytes - finalRead);
								if(readResult.getPacketType().getClass() == ReconnectedPacketType.class){
									LogFactory.get().w(ProbeModule.class, "Ignoring reconnectPacket because it should not appears here");
								}else if(readResult.getPacketType().getClass() == DataPacketType.class){
									read = readResult.second;
								}
								else{
									LogFactory.get().w(ProbeModule.class, "Found "+readResult.getPacketType()+" packet.");
									read = -1;
								}
							}while(readResult.getPacketType().getClass() == ReconnectedPacketType.class);
						}
						return read;
					}
				};
				
				int newlyRead = interruptableRead.get();
				
				// A negative result ends filling and returns the bytes collected before it; a
				// non-negative one is added and reading continues until needBytes is reached.
				if (newlyRead >= 0) {
					filledBytes = filledBytes + newlyRead;
					if (filledBytes < needBytes) {
						continue;
					}
					else{
						break;
					}
				} else {
					break;
				}
			}
		}
		return filledBytes;
	}

}

/*
 * Loads the mm_jni native library once per process and checks its JNI bindings by calling a
 * sequence of methods on three decoders with a zero-filled buffer. Only an UnsatisfiedLinkError
 * marks the check as failed. The result pairs the success flag with that error.
 */
package com.mirabex.media;

import android.util.Pair;

import com.mirabex.media.decoder.ffmpeg.AACDecoder;
import com.mirabex.media.decoder.ffmpeg.MP3Decoder;
import com.axhive.logging.LogFactory;

public class LibraryLoader {
	private static boolean libraryLoaded = false;

	//TODO: make more secure, for example synchronized 
	public static void loadLibrary(){
		if(libraryLoaded == false){
			System.loadLibrary("mm_jni");
			// Set only after a successful load, so a failed load is tried again on the next call.
			libraryLoaded=true;
		}
	}
	
	public static Pair<Boolean, Throwable> testIsNativeLibraryLoaded(){ 
		try{
			loadLibrary();
		}catch (Throwable ex){
			LogFactory.get().e(LibraryLoader.class,"can`t load library", ex);
			return new Pair<Boolean,Throwable>(false,ex); 
		}
		
		//mm_jni library has loaded, call some dummy method
		byte[] bytes = new byte[1024]; 
		// Starts at 3 and grows to the largest getResultBufferSize seen so far; for example, it
		// becomes 2048 if the AAC decoder reports 2048 and the others report less.
		short[] shorts = new short[3]; 
		
		//1) test ffmpeg aac decoder
		AACDecoder ffmpegAACDecoder = new AACDecoder();
		try{
			ffmpegAACDecoder.init(44100, false);
			ffmpegAACDecoder.getChannelsCount();
			ffmpegAACDecoder.getSamplerate();
			ffmpegAACDecoder.getChannelsCount();
			ffmpegAACDecoder.getInputBufferSize();
			if(ffmpegAACDecoder.getResultBufferSize()>shorts.length){
				shorts = new short[ffmpegAACDecoder.getResultBufferSize()];
			}
			ffmpegAACDecoder.prepare(bytes, bytes.length);
			ffmpegAACDecoder.getLeftBytesAfterLastDecode();
			ffmpegAACDecoder.isNeedRefillBufferAfterLastDecode();
			ffmpegAACDecoder.decode(bytes, bytes.length, shorts);
			ffmpegAACDecoder.release();
		}catch (UnsatisfiedLinkError linkError){
			// A missing native symbol ends the whole check and reports failure.
			LogFactory.get().e(LibraryLoader.class,"can`t call methods of ffmpeg aac decoder", linkError);
			return new Pair<Boolean,Throwable>(false,linkError); 
		}catch (Throwable ex){
			// Other errors, such as a decoder rejecting the zero-filled input, are only logged,
			// and the next decoder is tested.
			LogFactory.get().e(LibraryLoader.class,"can`t call methods of ffmpeg aac decoder", ex);
		}
		

		//2) test ffmpeg mp3 decoder
		MP3Decoder ffmpegMP3Decoder = new MP3Decoder();
		try{
			ffmpegMP3Decoder.init(44100, false);
			ffmpegMP3Decoder.getChannelsCount();
			ffmpegMP3Decoder.getSamplerate();
			ffmpegMP3Decoder.getChannelsCount();
			ffmpegMP3Decoder.getInputBufferSize();
			ffmpegMP3Decoder.getResultBufferSize();
			ffmpegMP3Decoder.prepare(bytes, bytes.length);
			ffmpegMP3Decoder.getLeftBytesAfterLastDecode();
			ffmpegMP3Decoder.isNeedRefillBufferAfterLastDecode();
			if(ffmpegMP3Decoder.getResultBufferSize()>shorts.length){
				shorts = new short[ffmpegMP3Decoder.getResultBufferSize()];
			}
			ffmpegMP3Decoder.decode(bytes, bytes.length, shorts);
			ffmpegMP3Decoder.release();
		}catch (UnsatisfiedLinkError linkError){
			LogFactory.get().e(LibraryLoader.class,"can`t call methods of ffmpeg mp3 decoder", linkError);
			return new Pair<Boolean,Throwable>(false,linkError); 
		}catch (Throwable ex){
			LogFactory.get().e(LibraryLoader.class,"can`t call methods of ffmpeg mp3 decoder", ex);
		}		
		
		//3) test openCORE aac decoder
		com.mirabex.media.decoder.opencore.AACDecoder openCoreAACDecoder = new com.mirabex.media.decoder.opencore.AACDecoder();
		try{
			openCoreAACDecoder.init(44100, false);
			openCoreAACDecoder.getChannelsCount();
			openCoreAACDecoder.getSamplerate();
			openCoreAACDecoder.getChannelsCount();
			openCoreAACDecoder.getInputBufferSize();
			openCoreAACDecoder.getResultBufferSize();
			openCoreAACDecoder.prepare(bytes, bytes.length);
			openCoreAACDecoder.getLeftBytesAfterLastDecode();
			openCoreAACDecoder.isNeedRefillBufferAfterLastDecode();
			if(openCoreAACDecoder.getResultBufferSize()>shorts.length){
				shorts = new short[openCoreAACDecoder.getResultBufferSize()];
			}
			openCoreAACDecoder.decode(bytes, bytes.length, shorts);
 			openCoreAACDecoder.release();
		}catch (UnsatisfiedLinkError linkError){
			LogFactory.get().e(LibraryLoader.class,"can`t call methods of opencore aac decoder", linkError);
			return new Pair<Boolean,Throwable>(false,linkError); 
		}catch (Exception ex){
			// This catch takes Exception rather than Throwable, so an Error other than
			// UnsatisfiedLinkError from this decoder propagates to the caller.
			LogFactory.get().e(LibraryLoader.class,"can`t call methods of opencore aac decoder", ex);
		}
		
		
		
		System.gc();

		// Reached once the native methods of all three decoders have linked, whatever those
		// methods returned.
		return new Pair<Boolean,Throwable>( true, null); 
	}	

}

/*
 * Plays queued sample items through an audio track facade taken from a pool, using a player thread
 * and a track-writing thread. process() appends items to a queue that poolSemaphore keeps to at
 * most maxSemaphorePoolSize entries, and wakes the player thread through semaphore. The player
 * thread takes one item, publishes it as currentPlaying and signals the track thread through
 * audioTrackSemaphore. The track thread writes the samples in chunks and releases playSemaphore
 * when it finishes or fails. On a 10-second timeout or a flagged error, the player swaps in a
 * fresh track and retries the same item, stopping after more than 5 resets; each played item goes
 * to onPlayed.
 */
package com.mirabex.media;

import com.axhive.logging.LogFactory;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class WavePlayer {
	private static final boolean DEBUG_MODE = false;
	/**
	 * Wait in milliseconds for playSemaphore: 10 * 1000 = 10000 ms, ten seconds per attempt.
	 */
	public static final int MAX_WAIT_AUDIO_TRACK = 10 * 1000;
	/**
	 * Resets allowed per item; the counter reaching 6 (6 > 5) stops the player.
	 */
	public static final int MAX_TRY_RESET_COUNT = 5;
	private Thread thread;
	/**
	 * Starts true so process drops items until the constructor finishes; it is set false only as
	 * the constructor's last step.
	 */
	private volatile boolean stopped = true;
	private Object stopLockObject = new Object();
	private Object currentPlayingLock = new Object();
	private Thread audioTrackThread;
	/**
	 * Item handed from the player thread to the track thread, read and written only under
	 * currentPlayingLock.
	 */
	private StreamPlayer.SamplesPoolItem currentPlaying;
	/**
	 * Set by the track thread when a write returns a negative code; the player thread reads it
	 * after playSemaphore and clears it after a reset.
	 */
	private volatile boolean audioTrackHasError = false;
	private int sampleRate;
	private int channelsCount;
	private AudioTrackPool.AudioTrackFacade audioTrackFacade;
	private StreamPlayer.OnSamplesItemPlayed onPlayed;
	private LinkedList<StreamPlayer.SamplesPoolItem> samplesToPlay;
	/**
	 * One permit per enqueued item; the player thread waits on it while the queue is empty.
	 */
	private Semaphore semaphore;
	/**
	 * One permit per play request from the player thread; each lets the track thread write
	 * currentPlaying once.
	 */
	private Semaphore audioTrackSemaphore;
	/**
	 * One permit per finished or failed write, taken by the player thread with the 10-second
	 * timeout.
	 */
	private Semaphore playSemaphore;
	/**
	 * Free queue slots; for example, with maxSemaphorePoolSize 4, process can enqueue 4 items,
	 * then blocks until the player thread polls one.
	 */
	private Semaphore poolSemaphore;
	private AudioTrackPool audioTrackPool;

	public WavePlayer(AudioTrackPool audioTrackPool, int maxSemaphorePoolSize, int sampleRate, int channelsCount,
					  StreamPlayer.OnSamplesItemPlayed onPlayed) {
		this.stopLockObject = new Object();
		this.semaphore = new Semaphore(0);
		this.audioTrackSemaphore = new Semaphore(0);
		this.playSemaphore = new Semaphore(0);
		this.poolSemaphore = new Semaphore(maxSemaphorePoolSize);
		this.audioTrackPool = audioTrackPool;
		this.sampleRate = sampleRate;
		this.channelsCount = channelsCount;
		// The track is initialised and started before either thread exists, so the first write has
		// a playing track.
		this.audioTrackFacade = this.audioTrackPool.getFacade();
		this.audioTrackFacade.init(sampleRate, channelsCount);
		this.audioTrackFacade.play();
		this.onPlayed = onPlayed;
		samplesToPlay = new LinkedList<StreamPlayer.SamplesPoolItem>();
		startThread();
		startPlayTrackThread();
		stopped = false;
	}

	private void startThread() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!Thread.interrupted()) {
						// The loop re-checks emptiness after each wake-up; an interrupt while
						// waiting ends the thread.
						while (samplesToPlay.isEmpty()) {
							try {
								semaphore.acquire();
							} catch (InterruptedException e) {
								return;
							}
						}

						if (Thread.interrupted()) {
							LogFactory.get().i(WavePlayer.class, "Player interrupted (1)");
							return;
						}

						boolean result = false;
						StreamPlayer.SamplesPoolItem item = null;

						int tryResetCounter = 0;
						// Polling under the queue lock keeps it consistent with process adding
						// from another thread; releasing a pool permit frees one slot for a
						// blocked process call.
						synchronized (samplesToPlay) {
							item = samplesToPlay.poll();
							poolSemaphore.release();
						}

						// Retries the same item until the track thread reports a clean write;
						// timeouts and errors share tryResetCounter.
						while (!result) {
							synchronized (currentPlayingLock) {
								currentPlaying = item;
							}
							// One permit per attempt, so after a reset the new track thread writes
							// the same item from its start.
							audioTrackSemaphore.release();
							try {
								if (!playSemaphore.tryAcquire(MAX_WAIT_AUDIO_TRACK, TimeUnit.MILLISECONDS)) {
									tryResetCounter++;
									if (tryResetCounter > MAX_TRY_RESET_COUNT) {
										LogFactory.get().e(WavePlayer.class,
												"Too many attempts to reset AudioTrack, Stopping.");
										stop();
										return;
									}
									resetAudioTrack();
								} else {
									if (audioTrackHasError) {
										tryResetCounter++;
										if (tryResetCounter > MAX_TRY_RESET_COUNT) {
											LogFactory.get().e(WavePlayer.class,
													"Too many attempts to reset AudioTrack, Stopping.");
											stop();
											return;
										}
										resetAudioTrack();
										audioTrackHasError = false;
									} else {
										result = true;
									}
								}
							} catch (InterruptedException e) {
								LogFactory.get().i(WavePlayer.class, "Player interrupted (10)");
								return;
							}
						}

						// Runs on the player thread only after a successful write.
						if (onPlayed != null) {
							onPlayed.onPlayed(item);
						}

						if (Thread.interrupted()) {
							LogFactory.get().i(WavePlayer.class, "Player interrupted (2)");
							return;
						}
					}
				} catch (Throwable th) {
					LogFactory.get().e(WavePlayer.class, "Error while Play or Wait", th);
				} finally {
					// Whichever way the loop ends, stopped becomes true, so later process calls
					// return their permit instead of enqueuing.
					stopped = true;
					LogFactory.get().i(WavePlayer.class, "Stoppig player");
				}
			}
		}, "Wawe Player");
		thread.start();
	}

	/**
	 * Interrupts the current track thread, replaces the facade with a new one from the pool using
	 * the same rate and channel count, then starts a fresh track thread.
	 */
	private void resetAudioTrack() {
		audioTrackThread.interrupt();
		synchronized (audioTrackFacade) {
			if (audioTrackFacade != null) {
				audioTrackFacade.release();
			}
			audioTrackFacade = audioTrackPool.getFacade();
			audioTrackFacade.init(sampleRate, channelsCount);
			audioTrackFacade.play();
		}
		startPlayTrackThread();
	}

	public void process(StreamPlayer.SamplesPoolItem item) {
		// Holding stopLockObject keeps stop from running between the stopped check and the
		// enqueue; the acquire blocks outside the lock while the queue is full.
		try {
			poolSemaphore.acquire();
		} catch (InterruptedException e) {
			return;
		}
		synchronized (stopLockObject) {
			if (!stopped) {
				synchronized (samplesToPlay) {
					samplesToPlay.addLast(item);
				}
				semaphore.release();
			} else {
				// When stopped, the item is dropped and its permit returned, so the slot count
				// stays matched.
				poolSemaphore.release();
			}
		}
	}

	/**
	 * Guarded by stopLockObject and the stopped flag, so only the first call does anything; the
	 * player thread also calls it after too many resets. The extra pool permit lets a process call
	 * blocked in acquire continue and then see stopped.
	 */
	public void stop() {
		LogFactory.get().i(WavePlayer.class, "Stopping...");
		synchronized (stopLockObject) {
			if (!stopped) {
				stopped = true;
				poolSemaphore.release();
				synchronized (audioTrackFacade) {
					audioTrackFacade.release();
				}
				if (!thread.isInterrupted()) {
					thread.interrupt();
				} else {
					LogFactory.get().i(WavePlayer.class, "Already interrupted");
				}
				if (!audioTrackThread.isInterrupted()) {
					audioTrackThread.interrupt();
				}
			}
		}
	}

	private void startPlayTrackThread() {
		audioTrackThread = new Thread(new Runnable() {

			@Override
			public void run() {
				for (; ; ) {
					if (Thread.interrupted()) {
						break;
					}
					try {
						audioTrackSemaphore.acquire();
						StreamPlayer.SamplesPoolItem localCurrentPlaying;
						synchronized (currentPlayingLock) {
							localCurrentPlaying = currentPlaying;
						}
						// currentPlaying is null only before the first item; the thread goes back
						// to waiting.
						if (localCurrentPlaying == null) {
							continue;
						}

						// Maximum samples per write; for example, filled = 1300 gives writes of
						// 512, 512 and 276 when the track accepts each chunk in full.
						int ALLOW_WRITE_COUNT = 512;
						int writtenCount = 0;
						int startFrom = 0;
						int writeBytes = startFrom;
						for (; ; ) {
							int needLoadCount = Math.min(localCurrentPlaying.filled - startFrom, ALLOW_WRITE_COUNT);

							if (Thread.interrupted()) {
								LogFactory.get().i(WavePlayer.class, "Player interrupted (3)");
								return;
							}
							writeBytes = 0;
							synchronized (audioTrackFacade) {
								// Holding the facade lock keeps stop and resetAudioTrack from
								// releasing the track during a write; once stopped, nothing is
								// written and writeBytes stays 0.
								if (!stopped) {
									writeBytes = audioTrackFacade.write(localCurrentPlaying.samples, startFrom,
											needLoadCount);
								}
							}
							if (writeBytes < 0) {
								LogFactory.get().e(WavePlayer.class, "Can't load samples. Return code " + writeBytes);
								audioTrackHasError = true;
								// wake the player thread so it can reset the track
								playSemaphore.release();
								break;
							}

							if (Thread.interrupted()) {
								LogFactory.get().i(WavePlayer.class, "Player interrupted (4)");
								return;
							}

							writtenCount += writeBytes;
							startFrom += writeBytes;

							Thread.yield();

							// All filled samples are written, so the player thread is signalled
							// that the item played.
							if (startFrom >= localCurrentPlaying.filled) {
								playSemaphore.release();
								break;
							}
						}

					} catch (InterruptedException e) {
						LogFactory.get().i(WavePlayer.class, "Audio track interrupted");
						break;
					}
				}
			}
		}, "play track thread");
		audioTrackThread.start();
	}
}

/*
 * Buffers a packet stream on a background thread so a consumer can read it in steady pieces. The
 * thread copies data from the wrapped input into a bounded byte queue, and read() hands that data
 * out. Two semaphores pace the pair: the write semaphore gates each download step, and the read
 * semaphore keeps the reader waiting until enough bytes have arrived. Reconnected packets are
 * stored in a map keyed by stream position, so read() returns each one at the point where it
 * arrived among the data. End of stream, fatal and unknown packets set flags that read() turns
 * into final packets once the queue is empty, and close() stops the thread and releases both
 * semaphores.
 */
package com.mirabex.media;

import android.util.Log;
import android.util.Pair;

import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.ByteQueue;
import com.mirabex.media.utils.OneReleaseSemaphore;
import com.mirabex.media.utils.StreamBufferingListener;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.PacketType;
import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.util.Calendar;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class organize reading from stream. It spawn thread to handle network operations with
 * underlying stream. Thread stores audio data in buffer.
 *
 */
public class StreamBuffering implements BasePacketInputStream
{
	/**
	 * When the queue holds this many bytes or fewer and the download is still running, read()
	 * makes the reader wait for a refill.
	 */
	private static final int SUPER_MIN_BUFFER_SIZE = 2048;

	/**
	 * Minimum gap, in milliseconds, between restarts of the download thread after a read error.
	 */
	private static final int TRY_RECONNECT_TIMEOUT = 10 * 1000;

	private BasePacketInputStream input;

	/**
	 * Counts bytes added since the last forced refill; read() lowers it so the thread withholds
	 * the read permit until it passes minSizeForRead again.
	 */
	private int totalDownloadedBytes = 0;

	private int maxSize;

	private StreamBufferingListener bufferingListener;

	/**
	 * Starts with one permit so the thread can begin filling at once.
	 */
	private OneReleaseSemaphore semaphoreWrite;

	/**
	 * Starts with no permits, so the first read() blocks until the thread has buffered more than
	 * minSizeForRead bytes or the stream has ended.
	 */
	private OneReleaseSemaphore semaphoreRead;
	
	private ByteQueue buffer;

	private int downloadResumeSize;
	
	/**
	 * Logical offsets: each data byte advances them by one, and each stored packet takes one slot
	 * of its own, so the map's keys match between writer and reader.
	 */
	private long readPosition;

	private long writePosition;
	
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Scratch array used only by the download thread; each step reads at most its length.
	 */
	private byte chunk[] = new byte[BUFFER_SIZE];

	private boolean readComplete = false;

	private boolean readError = false;

	private int minSizeForRead;
	
	private static final boolean SEMAPHORE_LOGS = false;

	private Object readErrorSynchObject = new Object();

	private Object readCompleteSynchObject = new Object();
	
	private Object inputStreamSyncObject = new Object(); 
	
	private Thread thread = null;
	
	/**
	 * Set only by close(); after that startThread() refuses, so read() returns end of stream.
	 */
	private boolean threadStopped = false;
	
	/**
	 * Wall-clock time before which no restart is tried; zero lets the first restart happen at
	 * once.
	 */
	private long dropErrorTimeout;
	

	/**
	 * Non-data packets keyed by the writePosition at which they arrived; accessed under the buffer
	 * lock.
	 */
	TreeMap<Long, PacketType> tree;

	public StreamBuffering(BasePacketInputStream input, int maxSize, int downloadResumeSize, int minSizeForRead,
			boolean autostartThread)
	{
		tree = new TreeMap<Long, PacketType>();

		this.input = input;
		this.maxSize = maxSize;
		semaphoreWrite = new OneReleaseSemaphore(1);
		semaphoreRead = new OneReleaseSemaphore(0);
		buffer = new ByteQueue(maxSize);
		this.downloadResumeSize = downloadResumeSize;
		this.minSizeForRead = minSizeForRead;
		readPosition = 0;
		writePosition = 0;
		
		// Without autostart, the first read() starts the thread.
		if(autostartThread)
		{
			LogFactory.get().i(StreamBuffering.class, "autostart thread");
			startThread();
		}
		
		dropErrorTimeout = 0;
	}

	public void setBufferingListener(StreamBufferingListener bufferingListener)
	{
		this.bufferingListener = bufferingListener;
	}
	
	
	
	/**
	 * Example: 1024 bytes buffered of 4096 gives " avl=1024 [25.0%]".
	 */
	private String getBufferInfo()
	{
		int available = buffer.available();
		return " avl=" + available + " [" + ((float) available / maxSize) * 100 + "%]";
	}

	@Override
	public ReadResult read(byte[] buf, int offset, int size)
	{
		ReadResult result;

		if(thread==null)
		{
			LogFactory.get().i(StreamBuffering.class, "threead is not started. Trying to start it");
			boolean started = startThread();
			if(!started)
			{
				LogFactory.get().i(StreamBuffering.class, "threead is not started because it already closed");
				// A size of -1 marks that the thread could not start because the stream is closed.
				result = new ReadResult(new EndOfStreamPacketType(),
						-1);
				return result;				
			}
			else
			{
				LogFactory.get().i(StreamBuffering.class, "threead is started #2");
			}
		}
		
		try
		{
			if(SEMAPHORE_LOGS)
				if (StreamPlayer.isDebug())
					Log.i(StreamBuffering.class.getSimpleName(), "semaphore_acquire");
			semaphoreRead.acquire();
			if(SEMAPHORE_LOGS)
				if (StreamPlayer.isDebug())
					Log.i(StreamBuffering.class.getSimpleName(), "semaphore_acquired");
			synchronized(buffer)
			{
				// A stored packet at exactly this position is returned, with size 0, before any
				// later data.
				if (tree.containsKey(readPosition))
				{
					result = new ReadResult(tree.get(readPosition),
								0);
					tree.remove(readPosition);
					readPosition ++;
					// Example: minSizeForRead 65536 gives max(16384, 8192) = 16384, so
					// totalDownloadedBytes becomes 49152, and more than 16384 new bytes are needed
					// before the reader is released.
					int minToRefill = Math.max(minSizeForRead/4,8192);
					if (buffer.available() <= SUPER_MIN_BUFFER_SIZE && !isReadComplete() && !isReadError())
					{
						//don't release the reader; let it wait only for a smaller refill
						totalDownloadedBytes  = minSizeForRead - minToRefill;
						if (StreamPlayer.isDebug())
							LogFactory.get().i(StreamBuffering.class, "force to refill (1) " + minToRefill);
					}
					else
					{
						if(SEMAPHORE_LOGS)
							if (StreamPlayer.isDebug())
								Log.i(StreamBuffering.class.getSimpleName(), "semaphore_release");
						// The buffer still has enough data, so the permit taken at acquire is
						// returned and the next read() does not block.
						semaphoreRead.release();
					}
					if (StreamPlayer.isDebug())
						LogFactory.get().i(	StreamBuffering.class,
								"read: packet="	+ result.first.getClass().getSimpleName()
						+ ", size="	+ result.second
						+ getBufferInfo());
				}
				else
				{
					Long nextPacketOffset = null;
					SortedMap<Long, PacketType> nextPacketMap = tree.tailMap(readPosition);
					if(nextPacketMap != null && (!nextPacketMap.isEmpty()))
					{
						nextPacketOffset = nextPacketMap.firstKey();
					}
					//get next packet offset and read less than it
					if(nextPacketOffset == null)
					{
						nextPacketOffset = Long.MAX_VALUE;
					}

					// The read stops short of the next stored packet. Example: readPosition 1000,
					// packet at 1500, size 4096, 3000 buffered: size becomes min(500, 4096) = 500,
					// then min(500, 3000) = 500. With no packet ahead, the gap is clamped to
					// Integer.MAX_VALUE.
					int max = nextPacketOffset - readPosition > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) (nextPacketOffset - readPosition);
					size = Math.min(max,size);
					size = Math.min(size, buffer.available());
					// A final packet is returned only when no bytes can be read and the download
					// has ended; an error takes precedence over end of stream.
					if(size == 0 && (isReadComplete() || isReadError()))
					{
						//end of stream or read error
						if(isReadError())
						{
							if (StreamPlayer.isDebug())
								LogFactory.get().i(StreamBuffering.class, "read: Read error" + getBufferInfo());
							final PacketType fatalPiecePacket = new FatalPacketType();
							result = new ReadResult(fatalPiecePacket, 0);
						}
						else
						{
							if (StreamPlayer.isDebug())
								LogFactory.get().i(StreamBuffering.class, "read: End of stream" + getBufferInfo());
							final PacketType endOfStreamPiecePacket = new EndOfStreamPacketType();
							result = new ReadResult(endOfStreamPiecePacket, 0);
						}
					}
					else
					{
						final PacketType datePiecePacket = new DataPacketType();
						
						if(StreamPlayer.isDebug())
						{
							LogFactory.get().i(StreamBuffering.class, "trying to read " + size);
						}
						
						result = new ReadResult(datePiecePacket, buffer.read(buf, offset, size));

						if(StreamPlayer.isDebug())
						{
							LogFactory.get().i(StreamBuffering.class, "read " + result.getReadBytes());
						}
						
						readPosition+= size;
										
						int minToRefill = Math.max(minSizeForRead/4,8192);
						if (buffer.available() <= SUPER_MIN_BUFFER_SIZE && !isReadComplete() && !isReadError())
						{
							//buffer is almost empty, so make the reader wait for a smaller refill
							totalDownloadedBytes  = minSizeForRead - minToRefill;
							// a permit the thread gave since this read's acquire is taken back, unless it was the end of stream's or the error's
							semaphoreRead.tryAcquire();
							if (isReadComplete() || isReadError())
								semaphoreRead.release();
							// P.S. this message will be displayed each time we are here until totalBytesDownloaded will be greater than minSizeForRead
							if (StreamPlayer.isDebug())
								LogFactory.get().i(StreamBuffering.class, "force to refill (2) " + minToRefill);
							
						}
						else			
						{
							if(SEMAPHORE_LOGS)
								if (StreamPlayer.isDebug())
									Log.i(StreamBuffering.class.getSimpleName(), "semaphore_release");
							semaphoreRead.release();
							if(SEMAPHORE_LOGS)
								if (StreamPlayer.isDebug())
									Log.i(StreamBuffering.class.getSimpleName(), "semaphore_released");
						}			
						// The thread is woken again once the queue drops below downloadResumeSize.
						if (buffer.available() < downloadResumeSize)
						{
							semaphoreWrite.release();
						}
						if (StreamPlayer.isDebug())
							LogFactory.get().i(StreamBuffering.class, "read: data, size=" + result.getReadBytes() + getBufferInfo());
						// After an error, when enough data is still buffered to cover a reconnect,
						// the flag is cleared and a new thread started, at most once per
						// TRY_RECONNECT_TIMEOUT.
						if(isReadError() && buffer.available() > minSizeForRead)
						{
							long currentTime = Calendar.getInstance().getTimeInMillis();
							if(currentTime > dropErrorTimeout)
							{
								dropErrorTimeout = Calendar.getInstance().getTimeInMillis() + TRY_RECONNECT_TIMEOUT;
								setReadError(false);
								startThread();
							}
						}
					}
				}
			}
		}
		catch (InterruptedException ex)
		{
			if (StreamPlayer.isDebug())
				LogFactory.get().i(StreamBuffering.class, "read: interrupted" + getBufferInfo());
			// An interrupted wait is reported as end of stream.
			final PacketType endOfStreamPiecePacket = new EndOfStreamPacketType();
			result = new ReadResult(endOfStreamPiecePacket, 0);
		}
		return result;
	}

	/**
	 * Synchronized with startThread() so a close cannot interleave with a start, and once stopped
	 * the stream stays stopped.
	 */
	private synchronized void stopThread()
	{
		threadStopped = true;
		if (thread!=null)
		{
			thread.interrupt();
			thread = null;
		}
	}
	
	/**
	 * Returns false only after close(). Each call creates a new thread. The thread loops: it takes
	 * a write permit, works out the free space, reads from the input and then acts on the packet
	 * type.
	 */
	public synchronized boolean startThread()
	{
		boolean started = false;
		if(!threadStopped)
		{
			thread = new Thread(new Runnable()
				{
					public void run()
					{
						Pair<PacketType, Integer> result = null;
						while (!Thread.interrupted())
						{
							try
							{	
								if(SEMAPHORE_LOGS)
									if (StreamPlayer.isDebug())
										Log.i(StreamBuffering.class.getSimpleName(), "try_semaphore_acquire");
								// Blocks until read() or the previous loop step hands back the
								// permit.
								semaphoreWrite.acquire();
								if(SEMAPHORE_LOGS)
									if (StreamPlayer.isDebug())
										Log.i(StreamBuffering.class.getSimpleName(), "semaphore_acquired");
								
								int elementCount = 0;
								int size = 0;
								// Capacity and count are taken under the lock, while input.read()
								// runs outside it so read() is not held up by the input.
								synchronized(buffer)
								{
									size = buffer.getSize();
									elementCount = buffer.getElementCount();
									result = null;
								}
								
								// Example: capacity 10000 with 8000 bytes held gives min(4096,
								// 2000) = 2000.
								int toread = Math.min(chunk.length, size
										- elementCount);
								
								try
								{
									result = input.read(chunk, 0,
											toread);
								} catch (Throwable t) {
									// Any throwable leaves result null, which is then handled as
									// end of stream.
									LogFactory.get().w(StreamBuffering.class, "can't read from stream", t);
								}

								// The reader is woken so it can drain what is left and then see
								// the completion flag; the thread then ends.
								if (result == null
										|| (result.first.getClass() == PacketType.EndOfStream))
								{
									setReadComplete(true);
									if (StreamPlayer.isDebug())
										LogFactory.get().i(StreamBuffering.class,
												"update: end of stream."
														+ getBufferInfo());
									if(SEMAPHORE_LOGS)
										if (StreamPlayer.isDebug())
											Log.i(StreamBuffering.class.getSimpleName(), "semaphore_release");
									semaphoreRead.release();
									if(SEMAPHORE_LOGS)
										if (StreamPlayer.isDebug())
											Log.i(StreamBuffering.class.getSimpleName(), "semaphore_released");
									break;									
								}
								else if (result.first.getClass() == PacketType.Data)
								{
									writePosition+= result.second;
									int addedSize = 0;
									int readed = result.second;
									synchronized(buffer)
									{
										addedSize = buffer.write(chunk,
												0, readed);
										totalDownloadedBytes += addedSize;

										// Progress is reported only up to 110%. Example: 32768 of
										// 65536 bytes reports 50.
										float percent = ((float) totalDownloadedBytes / minSizeForRead);
										if (bufferingListener != null
												&& percent <= 1.1)
											bufferingListener.onBuffering((int) (percent * 100));

										// The reader is released only after the fill threshold is
										// passed and this step actually added bytes.
										if (totalDownloadedBytes > minSizeForRead && addedSize > 0)
										{
											if(SEMAPHORE_LOGS)
												if (StreamPlayer.isDebug())
													Log.i(StreamBuffering.class.getSimpleName(), "semaphore_release");
											semaphoreRead.release();
											if(SEMAPHORE_LOGS)
												if (StreamPlayer.isDebug())
													Log.i(StreamBuffering.class.getSimpleName(), "semaphore_released");
										}
										// While the queue still has free space, the thread gives
										// itself another permit; otherwise it waits for read() to
										// free space.
										if(buffer.getSize()-buffer.available()>0)
										{
											semaphoreWrite.release();
										}
									}
									if (StreamPlayer.isDebug())
										LogFactory.get().i(
												StreamBuffering.class,
												"update: data, size="
														+ addedSize
														+ " total="
														+ totalDownloadedBytes
														+ getBufferInfo());
								}
								else if (result.first.getClass() == PacketType.Fatal)
								{
									// The reader is woken to see the error once the queue is
									// empty; read() may later start a new thread.
									setReadError(true);
									if (StreamPlayer.isDebug())
										LogFactory.get().i(StreamBuffering.class,
												"update: fatal error."
														+ getBufferInfo());
									if(SEMAPHORE_LOGS)
										if (StreamPlayer.isDebug())
											Log.i(StreamBuffering.class.getSimpleName(), "semaphore_release");
									semaphoreRead.release();
									if(SEMAPHORE_LOGS)
										if (StreamPlayer.isDebug())
											Log.i(StreamBuffering.class.getSimpleName(), "semaphore_released");
									break;
								}
								else
								{
									if(result.first.getClass() == PacketType.Reconnected)
									{
										if (StreamPlayer.isDebug())
											LogFactory.get().i(
													StreamBuffering.class,
													"update: reconnected "
															+ getBufferInfo());
										synchronized(buffer)
										{
											// The packet is stored at the current writePosition,
											// which then advances by one so the reader steps past
											// it.
											tree.put(writePosition, result.first);
										}
										writePosition ++;

										boolean bufferNotEmpty = false;
										synchronized(buffer)
										{
											bufferNotEmpty = buffer.getSize()-buffer.available()>0;
										}
										if (bufferNotEmpty)
										{
											//there is still free space in buffer, so keep downloading
											semaphoreWrite.release();
										}										
									} else {
										// Any other packet type is handled like a fatal error.
										setReadError(true);
										LogFactory.get().e(StreamBuffering.class,
												"update: unsupported type of packet="
														+ result.first.getClass().getSimpleName()
														+ " value="
														+ result.first.toString()
														+ getBufferInfo());
										if(SEMAPHORE_LOGS)
											if (StreamPlayer.isDebug())
												Log.i(StreamBuffering.class.getSimpleName(), "semaphore_release");
										semaphoreRead.release();
										if(SEMAPHORE_LOGS)
											if (StreamPlayer.isDebug())
												Log.i(StreamBuffering.class.getSimpleName(), "semaphore_released");
										break;
									}
								}
								Thread.yield();
							}
							catch (InterruptedException ex)
							{
								if (StreamPlayer.isDebug())
									LogFactory.get().i(StreamBuffering.class,
											"update: interrupted."
									+ getBufferInfo());
								// An interrupt from stopThread() ends the loop.
								break;
							}
						}
					}
				});
			thread.start();
			started = true;
		}
		return started;
	}

	/**
	 * Each flag has its own lock, so read() can check flags while holding the buffer lock and the
	 * thread can set them without holding it.
	 */
	private void setReadError(boolean value)
	{
		synchronized (readErrorSynchObject)
		{
			readError = value;
		}
	}

	private void setReadComplete(boolean value)
	{
		synchronized (readCompleteSynchObject)
		{
			readComplete = value;
		}
	}

	public boolean isReadComplete()
	{
		synchronized (readCompleteSynchObject)
		{
			return readComplete;
		}
	}
	
	public boolean isReadError()
	{
		synchronized (readErrorSynchObject)
		{
			return readError;
		}
	}

	@Override
	public void close() throws IOException
	{
		// Interrupts the thread and leaves thread null, so a later read() fails to restart it and
		// returns end of stream.
		stopThread();
		if(SEMAPHORE_LOGS)
			if (StreamPlayer.isDebug())
				Log.i(StreamBuffering.class.getSimpleName(), "semaphore_release");

		// Wakes a reader blocked in read() and a thread blocked on the write permit.
		semaphoreRead.release();
		
		if(SEMAPHORE_LOGS)
			if (StreamPlayer.isDebug())
				Log.i(StreamBuffering.class.getSimpleName(), "semaphore_release");

		semaphoreWrite.release();
		input.close();
	}
}

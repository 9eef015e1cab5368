/*
 * Buffers a wrapped stream in memory so it can be read progressively: a background
 * ConnectionThread copies it in chunks into a ByteQueue of totalBuffer capacity, and the read
 * methods take bytes out of that queue. Writer and readers coordinate through lock: the writer
 * waits when the queue cannot take a whole chunk, and readers notify it whenever fewer than half
 * the queue's capacity in bytes are queued. Bulk reads are held back until startBuffer bytes have
 * arrived and pause on underruns, while downloadComplete lets them drain the rest. start() begins
 * copying after construction, and close() stops it.
 */
package com.mirabex.media;

import com.mirabex.media.listeners.ProgressiveErrorListener;
import com.mirabex.media.listeners.ProgressiveStreamListener;
import com.mirabex.media.utils.ByteQueue;
import com.mirabex.media.utils.MediaSettings;
import com.axhive.logging.LogFactory;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProgressiveStream extends FilterInputStream {
    private ConnectionThread thread;
    private ProgressiveErrorListener errorListener;
    private ByteQueue queue;

    // progressive specific configuration params
    private int pauseBytes = 32000;
    /**
     * After a pause, a bulk read resumes only when more than this many bytes are queued.
     */
    private int restartBytes = 64000;
    /**
     * Bulk reads wait until more than this many bytes have been read in total; this is also the
     * target passed to buffer listeners.
     */
    private int startBuffer = 96000;
    private int totalBuffer = 400000;

    /**
     * The writer waits on this monitor when the queue is full; readers and close() notify it.
     */
    private Object lock = new Object();

    protected ProgressiveStream(InputStream inputStream) {
        super(inputStream);
        this.listeners = new ArrayList<ProgressiveStreamListener>();
        init();
    }

    /**
     * settings must be non-null; each key overrides its default only when the value is positive
     * and below its bound, otherwise the default stays. Bounds use values already applied above,
     * so the total buffer is settled before the start buffer, and the start buffer before the read
     * chunk.
     */
    public ProgressiveStream(InputStream inputStream, HashMap<String, Integer> settings) {
        super(inputStream);
        this.listeners = new ArrayList<ProgressiveStreamListener>();

        // setup settings
        if (settings.containsKey(MediaSettings.SETTING_BUFFER_STATE_CHANGE_NOTIFICATION)) {
            int value = settings.get(MediaSettings.SETTING_BUFFER_STATE_CHANGE_NOTIFICATION);
            // Only the value 1 enables notifications.
            this.bufferStateChangeNotification = 1 == value;
        }
        if (settings.containsKey(MediaSettings.SETTING_BUFFER_STATE_CHANGE_NOTIFICATION_STEP)) {
            int value = settings.get(MediaSettings.SETTING_BUFFER_STATE_CHANGE_NOTIFICATION_STEP);
            this.bufferStateChangeNotificationStep = value;
        }
        // progressive settings
        if (settings.containsKey(MediaSettings.SETTING_TOTAL_BUFFER)) {
            int value = settings.get(MediaSettings.SETTING_TOTAL_BUFFER);
            if (value > 0 && value < 2000000) {
                totalBuffer = value;
            }
        }
        if (settings.containsKey(MediaSettings.SETTING_START_BUFFER)) {
            int value = settings.get(MediaSettings.SETTING_START_BUFFER);
            if (value > 0 && value < totalBuffer) {
                startBuffer = value;
            }
        }
        if (settings.containsKey(MediaSettings.SETTING_READ_CHUNK)) {
            int value = settings.get(MediaSettings.SETTING_READ_CHUNK);
            if (value > 0 && value < startBuffer) {
                this.read_chunk = value;
            }
        }
        if (settings.containsKey(MediaSettings.SETTING_PAUSE_WHEN_LESS)) {
            int value = settings.get(MediaSettings.SETTING_PAUSE_WHEN_LESS);
            if (value > 0 && value < totalBuffer) {
                pauseBytes = value;
            }
        }
        if (settings.containsKey(MediaSettings.SETTING_RESTART_WHEN_MORE)) {
            int value = settings.get(MediaSettings.SETTING_RESTART_WHEN_MORE);
            if (value > 0 && value < totalBuffer) {
                restartBytes = value;
            }
        }

        // Runs last because the queue capacity comes from the totalBuffer configured above.
        init();
    }

    public void setErrorListener(ProgressiveErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    // listeners methods
    private List<ProgressiveStreamListener> listeners;

    public void addListener(ProgressiveStreamListener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(ProgressiveStreamListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Runs on the connection thread; null entries in the list are skipped.
     */
    private void fireListener(long targetAmount, long loadedAmount) {
        for (ProgressiveStreamListener listener : listeners) {
            if (listener != null) {
                listener.bufferStateChanged(this, targetAmount, loadedAmount);
            }
        }
    }

    private void fireErrorListener(Exception exception) {
        if (errorListener != null) {
            errorListener.error(exception);
        }
    }

    // thread which read bytes from socket and put it to queue
    private class ConnectionThread extends Thread {
        private boolean running = true;
        private ByteQueue queue;
        private int written = 0;
        /**
         * Index in data of bytes the queue has not yet accepted; 0 means the next pass reads a new
         * chunk.
         */
        private int offset = 0;

        public ConnectionThread(ByteQueue queue) {
            super("progressiveStream");
            this.queue = queue;
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public void run() {
            try {
                byte[] data = new byte[read_chunk];
                int len = 0;
                while (isRunning()) {
                    if (offset == 0) {
                        len = in.read(data);
                        if (-1 == len) {
                            break;
                        }

                        totalRead += len;
                        // check current state of buffer
                        if (bufferStateChangeNotification) {
                            // Fires each time totalRead has grown by at least
                            // bufferStateChangeNotificationStep since the last notice; with the
                            // default 4096 step and 256-byte chunks, that is every 16th chunk. A
                            // total below the baseline only resets the baseline.
                            if (totalRead < previousStateOfBuffer) {
                                previousStateOfBuffer = totalRead;
                            } else if (previousStateOfBuffer + bufferStateChangeNotificationStep <= totalRead) {
                                fireListener(startBuffer, totalRead);
                                previousStateOfBuffer = totalRead;
                            }
                        }
                    }
                    // Example: len 256 with room for only 100 sets offset to 100 and waits on lock
                    // until a reader drains the queue below half; the next pass writes the other
                    // 156 from offset 100 without reading, then offset returns to 0.
                    written = queue.write(data, offset, len - offset);
                    if (written < len - offset) {
                        offset += written;
                        synchronized (lock) {
                            lock.wait();
                        }
                    } else {
                        offset = 0;
                    }

                    // With the default startBuffer of 96000 and 256-byte chunks, 375 chunks give
                    // exactly 96000, so the flag flips after the 376th.
                    if (!bufferingComplete && totalRead > startBuffer) {
                        bufferingComplete = true;
                    }

                    Thread.yield();
                }
            } catch (final Exception e) {
                // don't listen errors if we request to stop anyway
                if (isRunning()) {
                    Runnable errorListenerRunner = new Runnable() {
                        @Override
                        public void run() {
                            fireErrorListener(e);
                        }
                    };
                    // throwErrorListenerSynchronically chooses whether the error listener runs on
                    // this thread or on a new one.
                    if (throwErrorListenerSynchronically) {
                        errorListenerRunner.run();
                    } else {
                        new Thread(errorListenerRunner, "progressiveStream.errorListener").start();
                    }
                }
            }

            // mark as download complete to indicate EOF to reader
            downloadComplete = true;

            queue = null;
        }
    }

    /**
     * The running flag is cleared before the wrapped stream closes, so an exception from a blocked
     * read is not reported; the notify afterwards wakes a writer waiting on a full queue so it
     * sees the flag and exits. _stop makes pending bulk reads return -1.
     */
    public void close() throws IOException {
        LogFactory.get().i(this.getClass(), "Closing");
        thread.setRunning(false);
        _stop = true;
        super.close();
        synchronized (lock) {
            lock.notify();
        }
        queue = null;
        thread = null;
        LogFactory.get().i(this.getClass(), "Closed");
    }

    // total amount of bytes read from stream
    private volatile long totalRead = 0;
    // used by close method
    private volatile boolean _stop = false;

    private int read_chunk = 0x100;

    /**
     * Set once by the writer and never reset.
     */
    private volatile boolean bufferingComplete = false;

    private boolean bufferStateChangeNotification = false;
    private long bufferStateChangeNotificationStep = 0x1000;
    private volatile long previousStateOfBuffer = 0;

    private volatile boolean downloadComplete = false;

    /**
     * Skips the start-buffer and pause logic and reads straight from the queue, after waking the
     * writer if the queue is under half full.
     */
    public int read() throws IOException {
        int available = queue.available();

        if (available < (queue.getSize() / 2)) {
            synchronized (lock) {
                lock.notify();
            }
        }

        return queue.read();
    }

    private boolean throwErrorListenerSynchronically = false;

    /**
     * Polls until the queue can serve the request, or returns -1 once _stop is set. restart_pause
     * is local, so each call starts unpaused. With defaults and buffering complete, count 4096
     * with 3000 queued pauses the call until more than 64000 bytes are queued, while 5000 queued
     * returns at once because it exceeds count.
     */
    public int read(byte[] buffer, int offset, int count) throws IOException {

        int available = -1;
        if (queue != null) {
            LogFactory.get().i(this.getClass(), "Available bytes " + queue.getElementCount() + " before read");
        }
        try {
            boolean restart_pause = false;
            while (!_stop) {
                available = queue.available();

                if (available < (queue.getSize() / 2)) {
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                // if download completed just give what we have
                if (downloadComplete) {
                    return queue.read(buffer, offset, count);
                }

                // or data is already buffered
                if (bufferingComplete) {
                    if (restart_pause && available > restartBytes)
                        return queue.read(buffer, offset, count);
                    else if (!restart_pause && (available > pauseBytes || available > count)) {
                        if (available < pauseBytes)
                            ;
                        return queue.read(buffer, offset, count);
                    } else if (!restart_pause) {
                        // First underrun: the loop runs again at once, now requiring restartBytes.
                        restart_pause = true;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            System.err.println(e.getMessage());
                        }
                    }
                } else {
                    // Before startBuffer is reached, the loop polls every 100 ms.
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        System.err.println(e.getMessage());
                    }
                }
            }
        } finally {
            if (queue != null) {
                LogFactory.get().i(this.getClass(), "Available bytes " + queue.getElementCount() + " after read");
            }
        }

        return -1;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int available() throws IOException {
        return queue.available();
    }

    /**
     * Delegates to the queue, so it acts on buffered bytes and not on the wrapped stream.
     */
    public long skip(long count) throws IOException {
        return queue.skip(count);
    }

    private void init() {
        queue = new ByteQueue(totalBuffer);
        thread = new ConnectionThread(queue);
    }

    /**
     * A Thread can be started only once, so this is called a single time per stream.
     */
    public void start() {
        thread.start();
    }
}

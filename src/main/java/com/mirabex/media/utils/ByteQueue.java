package com.mirabex.media.utils;

import java.io.IOException;

/**
 * Fixed-size circular byte buffer. Writes that do not fit are truncated, and nothing is ever
 * overwritten.
 */
public class ByteQueue {

	private byte[] buffer;
	private int writePos;
	private int readPos;

	private static final int SIZE = 8192;

	public synchronized int available() {
		return getElementCount();
	}

	/**
	 * Constructs a new ByteQueue using the specified buffer size.
	 * 
	 * @param bufferSize
	 */
	public ByteQueue(final int bufferSize) {
		super();
		if (bufferSize < 1)
			throw new IllegalArgumentException();

		buffer = new byte[bufferSize];
		// -1 in both positions means empty. Otherwise both positions are inclusive indexes of the
		// last written byte and the next byte to read.
		writePos = -1;
		readPos = -1;
	}

	public ByteQueue() {
		this(SIZE);
	}

	public void write(final byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public int getElementCount() {
		// Because the indexes are inclusive, a full buffer gives writePos one slot before readPos.
		// For size 8, readPos 3 and writePos 2 gives 8 + 1 - 1 = 8.
		return (readPos == -1) ? 0 : (writePos >= readPos) ? writePos - readPos + 1 : buffer.length + 1 - (readPos - writePos);
	}

	/**
	 * Writes the specified byte if space is available.
	 * 
	 * @param b
	 *            byte to write
	 * @return 1 if the byte was written, 0 if the buffer is full
	 */
	private int writeToBuffer(final byte b) {
		int written = 0;

		if ((buffer.length - getElementCount()) > 0) {
			if (writePos == -1) {
				writePos = 0;
				readPos = 0;
			} else if (writePos == buffer.length - 1) {
				writePos = 0;
			} else {
				writePos++;
			}

			buffer[writePos] = b;

			written = 1;
		}

		return written;
	}

	/**
	 * Reads one byte from the buffer, or returns -1 if the buffer is empty.
	 */
	private int readFromBuffer() {
		int result = -1;

		int bytes = getElementCount();
		if (bytes > 0) {
			int idx = readPos;

			if (bytes == 1) {
				writePos = -1;
				readPos = -1;
			} else if (readPos == buffer.length - 1) {
				readPos = 0;
			} else {
				readPos++;
			}

			result = buffer[idx] & 0xFF;
		}

		return result;
	}

	/**
	 * Writes as many of the specified bytes as fit into the buffer.
	 * 
	 * @param b
	 *            the data.
	 * @param off
	 *            the start offset in the data.
	 * @param len
	 *            the number of bytes to write.
	 * @return the number of bytes actually written.
	 */
	public synchronized int write(final byte[] b, final int off, final int len) {

		int written = 0;
		final int available = buffer.length - getElementCount();
		if (available != 0 && len > 0) {

			final int bytesToWrite = Math.min(available, len);
			written = bytesToWrite;

			if (writePos == -1) {
				writePos = 0;
				readPos = 0;
			} else if (writePos == buffer.length - 1) {
				writePos = 0;
			} else {
				writePos++;
			}

			// The copy is split in two at the end of the array. For example, with size 8, writePos
			// 6 and 5 bytes, 2 bytes go to the end and 3 wrap to the front.
			final int writeStage1 = Math.min(buffer.length - writePos, bytesToWrite);

			System.arraycopy(b, off, buffer, writePos, writeStage1);

			// This keeps writePos pointing at the last byte written, not one past it.
			writePos += writeStage1 - 1;

			if (writeStage1 < bytesToWrite) {
				System.arraycopy(b, off + writeStage1, buffer, 0, bytesToWrite - writeStage1);
				writePos = bytesToWrite - writeStage1 - 1;
			}
		}

		return written;
	}

	public synchronized int write(final int b) throws IOException {
		return writeToBuffer((byte) b);
	}

	public synchronized int read() throws IOException {
		return readFromBuffer();
	}

	public synchronized void clear() {
		writePos = -1;
		readPos = -1;
	}

	public int getSize() {
		return buffer.length;
	}

	public synchronized int read(final byte[] b, final int off, final int len) {
		// Returns -1 when the queue is empty, not 0.
		int readed = -1;
		final int bytes = getElementCount();
		if (bytes != 0) {

			final int bytesToRead = Math.min(bytes, len);
			readed = bytesToRead;
			final int length = Math.min(bytesToRead, buffer.length - readPos);
			System.arraycopy(buffer, readPos, b, off, length);
			readPos += length;

			if (length < bytesToRead) {
				System.arraycopy(buffer, 0, b, off + length, bytesToRead - length);
				readPos = bytesToRead - length;
			}

			if (readPos == buffer.length)
				readPos = 0;
			// Draining everything resets to the empty marker, so readPos never points at stale
			// data.
			if (bytesToRead == bytes) {
				writePos = -1;
				readPos = -1;
			}

		}
		return readed;
	}

	public int read(final byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * A count of the buffer size or larger skips nothing and returns 0.
	 */
	public long skip(final long count) throws IOException {
		long skipped = 0;
		if (count > 0 && count < buffer.length) {
			byte[] b = new byte[(int) count];
			skipped = read(b);
		}

		return skipped;
	}

}

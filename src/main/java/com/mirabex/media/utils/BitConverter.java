/*
 * Static helpers that write and read big-endian short, int and long values, and length-prefixed
 * byte arrays, at an offset in a byte array, through ByteBuffer's default big-endian order.
 */
package com.mirabex.media.utils;

import java.nio.ByteBuffer;

public final class BitConverter {
	public static void shortToBytes(final short value, final byte[] data, final int offset) {
		ByteBuffer.wrap(data, offset, 2).putShort(value);
	}

	public static void intToBytes(final int value, final byte[] data, final int offset) {
		ByteBuffer.wrap(data, offset, 4).putInt(value);
	}

	public static void longToBytes(final long value, final byte[] data, final int offset) {
		ByteBuffer.wrap(data, offset, 8).putLong(value);
	}

	/**
	 * Writes a 4-byte length and then the bytes, so dst needs srcLength + 4 bytes from dstOffset
	 * or wrap throws. Example: 3 bytes stored at offset 10 fill indexes 10 to 16.
	 */
	public static void storeByteArray(final byte[] src, final int srcOffset, final int srcLength, final byte[] dst, final int dstOffset) {
		ByteBuffer buffer = ByteBuffer.wrap(dst, dstOffset, srcLength + 4);
		buffer.putInt(srcLength);
		buffer.put(src, srcOffset, srcLength);
	}

	public static short bytesToShort(final byte[] data, final int offset) {
		return ByteBuffer.wrap(data, offset, 2).getShort();
	}

	public static int bytesToInt(final byte[] data, final int offset) {
		return ByteBuffer.wrap(data, offset, 4).getInt();
	}

	public static long bytesToLong(final byte[] data, final int offset) {
		return ByteBuffer.wrap(data, offset, 8).getLong();
	}

	/**
	 * Reverses storeByteArray: reads the 4-byte length at fromOffset and copies that many bytes
	 * into to. A caller moving past the record advances by the returned length plus 4.
	 */
	public static int loadByteArrayTo(final byte[] from, final int fromOffset, final byte[] to, final int toOffset) {
		ByteBuffer buffer = ByteBuffer.wrap(from, fromOffset, from.length - fromOffset);
		int length = buffer.getInt();
		buffer.get(to, toOffset, length);

		return length;
	}

}

/*
 * Packet-oriented read contract: each read fills the caller's buffer and returns a ReadResult
 * pairing the kind of packet produced with how many bytes it carried.
 */
package com.mirabex.media.utils;

import android.util.Pair;

import com.mirabex.media.utils.packets.PacketType;

import java.io.IOException;

public interface BasePacketInputStream {

	public static class ReadResult extends Pair<PacketType, Integer> {

		public ReadResult(final PacketType packetType, final int readBytes) {
			super(packetType, readBytes);
		}

		public PacketType getPacketType() {
			return first;
		}

		public int getReadBytes() {
			// Gives -1 when the pair holds no count.
			return (second == null) ? -1 : second.intValue();
		}
	}

	ReadResult read(byte[] buf, int offset, int len);

	void close() throws IOException;
}

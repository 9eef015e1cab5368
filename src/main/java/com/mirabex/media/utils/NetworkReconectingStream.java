/*
 * Adapts a ReconnectingStreamProvider to the packet interface, turning each read into a data,
 * end-of-stream, reconnected or fatal packet. When the provider holds no stream, read tries to
 * open one and reports the outcome as a packet with zero bytes instead of reading. When a read
 * throws, the stream is closed, cleared and reopened the same way. Failures thus reach the caller
 * as packet types rather than exceptions, and after a reconnected packet the caller must read
 * again to get data.
 */
package com.mirabex.media.utils;

import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;
import com.axhive.logging.LogFactory;

import java.io.IOException;

public class NetworkReconectingStream implements BasePacketInputStream {

	private ReconnectingStreamProvider streamProvider;

	public static interface NetworkRecconnectingStreamListener {
		void onReconnected(NetworkReconectingStream networkReconectingStream);

		void onError(NetworkReconectingStream networkReconectingStream, int bytesRead);

		void onFatal(NetworkReconectingStream networkReconectingStream);
	}

	public final static int PACKET_DATA = 0;
	public final static int PACKET_FATAL = 1;
	public final static int PACKET_RECONNECTED = 2;
	public final static int PACKET_END_OF_STREAM = 3;

	public NetworkReconectingStream(final ReconnectingStreamProvider streamProvider) {
		this.streamProvider = streamProvider;
	}

	@Override
	public ReadResult read(final byte[] buf, final int offset, final int len) {

		ReadResult result = null;

		if (streamProvider.isStreamClear()) {
			// stream was cleared

			if (!streamProvider.tryCreateStream()) {
				// can`t create stream
				FatalPacketType packet = new FatalPacketType();
				packet.message = "Can`t create stream";

				result = new ReadResult(packet, 0);
			}

			else {
				ReconnectedPacketType packet = new ReconnectedPacketType();
				// Sent with the packet because the provider re-reads the icy-metaint header on
				// each connection, so the interval may change after reconnecting.
				packet.metaDataOffset = getMetaDataOffset();
				packet.numberOfReconnections = streamProvider.getReconnectionsCount();

				result = new ReadResult(packet, 0);
			}

		} else {
			// stream is present

			try {

				final int read = streamProvider.read(buf, offset, len);

				// A negative count from the provider means end of stream and becomes a zero-byte
				// EndOfStream packet rather than being passed on.
				if (read < 0) {
					EndOfStreamPacketType packet = new EndOfStreamPacketType();
					result = new ReadResult(packet, 0);
				}

				else {
					DataPacketType packet = new DataPacketType();

					result = new ReadResult(packet, read);
				}

			} catch (IOException ioEx) {

				LogFactory.get().w(NetworkReconectingStream.class, "Can't read from stream", ioEx);

				// cant read for IOEx

				try {
					// A close failure is only logged, so a broken connection can't stop the
					// reconnect that follows.
					streamProvider.closeStream();
				} catch (IOException e) {
					LogFactory.get().w(NetworkReconectingStream.class, "Can't close stream", e);

					e.printStackTrace();
				}

				// Clearing makes isStreamClear true, so if reopening fails, the next read tries to
				// open again instead of reading from the closed stream.
				streamProvider.clearStream();

				if (!streamProvider.tryCreateStream()) {
					// can`t create stream
					FatalPacketType packet = new FatalPacketType();
					packet.message = "Can`t create stream";

					result = new ReadResult(packet, 0);
				}

				else {
					ReconnectedPacketType packet = new ReconnectedPacketType();
					packet.metaDataOffset = getMetaDataOffset();
					packet.numberOfReconnections = streamProvider.getReconnectionsCount();

					result = new ReadResult(packet, 0);
				}

			}
		}

		return result;
	}

	public int getMetaDataOffset() {
		return streamProvider.getMetaDataOffset();
	}

	@Override
	public void close() throws IOException {
		// Closes an open stream but does not clear it, so isStreamClear stays false afterwards.
		if (!streamProvider.isStreamClear()) {
			// stream is present

			streamProvider.closeStream();
		}
	}

}

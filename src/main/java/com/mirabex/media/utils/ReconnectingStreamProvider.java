/*
 * Contract for a source that opens, reads, closes and reopens one underlying stream, counting
 * reconnections and exposing the metadata offset of the current connection.
 */
package com.mirabex.media.utils;

import java.io.IOException;

public interface ReconnectingStreamProvider {

	public int getReconnectionsCount();

	public boolean tryCreateStream();

	public void clearStream();

	public boolean isStreamClear();

	public void closeStream() throws IOException;

	public int read(byte[] buf, int offset, int len) throws IOException;

	public int getMetaDataOffset();

}

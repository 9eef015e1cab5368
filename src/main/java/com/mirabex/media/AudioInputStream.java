/*
 * Wraps a packet stream whose data carries a metadata block after every metadataOffset data bytes,
 * strips those blocks from what read returns, and parses each block into a key/value map. read
 * caps each data read so it stops at the next block, then reads a length byte followed by
 * length×16 metadata bytes. Reconnection packets reset the interval and the countdown, and can
 * fire callbacks. A metadataOffset of zero or less turns metadata handling off. Callbacks run on
 * the thread that calls read.
 */
package com.mirabex.media;

import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.PacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;
import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioInputStream implements BasePacketInputStream {

    private static final boolean DEBUG = false;

    private BasePacketInputStream inputStream;

    /**
     * Number of data bytes between metadata blocks; zero or less means there are none. A
     * reconnection packet replaces it.
     */
    private int metadataOffset = 0;

    /**
     * Data bytes left before the next metadata block. It counts down from metadataOffset and is
     * reset to it after each block or reconnection.
     */
    private int metadataOffsetCurrent = 0;

    /**
     * Reused buffer for metadata text. It is replaced by a larger one when a block does not fit,
     * and never shrinks.
     */
    private byte[] metadataBuffer;

    /**
     * Map from the most recently parsed block; null until a block has been parsed.
     */
    private Map<String, String> metadata;

    private byte[] metadataLengthBuffer = new byte[1];

    private Runnable onMetadataChanged;

    private Runnable onReconnected = null;

    private Runnable onMetadataOffsetChanged;

    /**
     * metadataBufferLength only sets the initial buffer size.
     */
    public AudioInputStream(BasePacketInputStream inputStream, int metadataOffset, int metadataBufferLength) {
        this.inputStream = inputStream;
        this.metadataOffset = metadataOffset;
        this.metadataOffsetCurrent = metadataOffset;
        this.metadataBuffer = new byte[metadataBufferLength];
    }

    public void setOnMetadataChanged(Runnable onMetadataChanged) {
        this.onMetadataChanged = onMetadataChanged;
    }

    /**
     * Loops until a non-reconnection packet arrives, because a reconnection packet only updates
     * state and reads again. Example with metadataOffset 8192: after 8000 bytes the countdown is
     * 192, so the next read asks for at most 192. When the countdown reaches 0, the metadata block
     * is consumed right away, and the returned count covers only the bytes placed in buffer.
     */
    @Override
    public ReadResult read(byte[] buffer, int offset, int wantedBytes) {
        int resultRead = 0;
        PacketType resultPacket = new EndOfStreamPacketType();
        boolean notMetadata = false;
        do {
            ReadResult read;
            if (this.metadataOffset > 0) {
                // Never read past the start of the next metadata block.
                read = inputStream.read(buffer, offset, Math.min(wantedBytes, this.metadataOffsetCurrent));
            } else {
                read = inputStream.read(buffer, offset, wantedBytes);
            }
            // This compares exact classes rather than using instanceof, so subclasses of these
            // packet types fall through to the final else.
            if (read.getPacketType().getClass() == ReconnectedPacketType.class) {
                // The interval comes from the reconnection packet, and the countdown restarts at a
                // full interval. notMetadata stays false, so the loop reads again.
                this.metadataOffset = ((ReconnectedPacketType) read.getPacketType()).metaDataOffset;
                this.metadataOffsetCurrent = metadataOffset;

                fireOnMetadataOffsetChanged();
                fireOnReconnection(((ReconnectedPacketType) read.getPacketType()).numberOfReconnections);

            } else if (read.getPacketType().getClass() == DataPacketType.class) {
                notMetadata = true;
                resultRead = read.getReadBytes();
                resultPacket = read.getPacketType();
                // The countdown is only checked when metadataOffset is positive.
                this.metadataOffsetCurrent -= resultRead;
                if ((this.metadataOffset > 0) && (this.metadataOffsetCurrent == 0)) {
                    this.metadataOffsetCurrent = this.metadataOffset;
                    ReadResult metadataResult;
                    // A single length byte, counted in blocks of 16 bytes.
                    do {
                        // Retries while a data packet returns zero bytes. A reconnection packet
                        // ends this loop and skips the block. Any other packet also ends it, and
                        // its type and count replace the result, so the data already in buffer is
                        // no longer counted.
                        metadataResult = inputStream.read(this.metadataLengthBuffer, 0, 1);
                        if (metadataResult.getPacketType().getClass() == ReconnectedPacketType.class) {
                            this.metadataOffset = ((ReconnectedPacketType) metadataResult.getPacketType()).metaDataOffset;
                            this.metadataOffsetCurrent = metadataOffset;
                            fireOnReconnection(((ReconnectedPacketType) metadataResult.getPacketType()).numberOfReconnections);
                        } else if (metadataResult.getPacketType().getClass() == DataPacketType.class) {
                            if (metadataResult.getReadBytes() == 0) {
                                LogFactory.get().w(AudioInputStream.class, "Can't read length of metadata");
                            }
                        } else {
                            LogFactory
                                    .get()
                                    .e(AudioInputStream.class,
                                            "Packet " + metadataResult.getPacketType() + " comes instead of metadata. So "
                                                    + read.getReadBytes() + " bytes was lost.");
                            resultRead = metadataResult.getReadBytes();
                            resultPacket = metadataResult.getPacketType();
                        }
                    } while (metadataResult.getPacketType().getClass() == DataPacketType.class
                            && metadataResult.getReadBytes() < 1);
                    if (metadataResult.getPacketType().getClass() == DataPacketType.class) {
                        // Masking reads the byte as unsigned 0..255, so a block is at most 4080
                        // bytes. 0 means there is no metadata this time. Example: a length byte of
                        // 3 gives 48 bytes.
                        int readSize = this.metadataLengthBuffer[0] & 0xFF;
                        if (readSize > 0) {
                            readSize = readSize * 16;
                            if (readSize > this.metadataBuffer.length) {
                                this.metadataBuffer = new byte[readSize];
                            }
                            int readTotal = 0;
                            do {
                                // Loops over partial reads until readSize bytes have arrived; a
                                // reconnection or another packet type abandons the block.
                                metadataResult = inputStream.read(this.metadataBuffer, readTotal, readSize - readTotal);
                                if (metadataResult.getPacketType().getClass() == ReconnectedPacketType.class) {
                                    this.metadataOffset = ((ReconnectedPacketType) metadataResult.getPacketType()).metaDataOffset;
                                    this.metadataOffsetCurrent = metadataOffset;
                                    fireOnReconnection(((ReconnectedPacketType) metadataResult.getPacketType()).numberOfReconnections);
                                } else if (metadataResult.getPacketType().getClass() == DataPacketType.class) {
                                    readTotal += metadataResult.getReadBytes();
                                } else {
                                    LogFactory.get().e(
                                            AudioInputStream.class,
                                            "Packet " + metadataResult.getPacketType() + " comes instead of metadata. So "
                                                    + read.getReadBytes() + readTotal + " bytes was lost.");
                                    resultRead = metadataResult.getReadBytes();
                                    resultPacket = metadataResult.getPacketType();
                                }
                            } while (metadataResult.getPacketType().getClass() == DataPacketType.class
                                    && readTotal < readSize);
                            if (metadataResult.getPacketType().getClass() == DataPacketType.class) {
                                try {
                                    // Decodes only readSize bytes, because the buffer may be
                                    // longer after an earlier, larger block. The map is replaced
                                    // before the callback runs, so getMetadata already returns the
                                    // new values.
                                    String rawMetaData = new String(metadataBuffer, 0, readSize, "utf-8");
                                    this.metadata = parseMetadata(rawMetaData);
                                    if (this.onMetadataChanged != null) {
                                        this.onMetadataChanged.run();
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    // Can't happen
                                    LogFactory.get().e(AudioInputStream.class, "Can't find UTF-8", e);
                                }
                            }
                        }

                    }
                }
            } else {
                // Any other packet type, such as end of stream, is returned with its own byte
                // count.
                notMetadata = true;
                resultRead = read.getReadBytes();
                resultPacket = read.getPacketType();
            }
        } while (!notMetadata);
        return new ReadResult(resultPacket, resultRead);

    }

    /**
     * Splits on ';' and keeps only parts that wholly match key='value', where the key is letters
     * only and the value contains no quote. A later duplicate key overwrites an earlier one.
     * Example: StreamTitle='A';X=1 yields {StreamTitle=A}.
     */
    public Map<String, String> parseMetadata(String metaString) {
        Map<String, String> metadata = new HashMap<String, String>();
        String[] metaParts = metaString.split(";");
        Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");

        for (int i = 0; i < metaParts.length; i++) {
            Matcher m = p.matcher(metaParts[i]);
            if (m.find()) {
                metadata.put(m.group(1), m.group(2));
            }
        }
        return metadata;
    }

    /**
     * Reflects the latest reconnection, not necessarily the constructor value.
     */
    public int getMetadataOffset() {
        return metadataOffset;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    public Runnable getOnReconnected() {
        return onReconnected;
    }

    public void setOnMetadataOffsetChanged(Runnable onMetadataOffsetChanged) {
        this.onMetadataOffsetChanged = onMetadataOffsetChanged;
    }

    public void setOnReconnected(Runnable onReconnected) {
        this.onReconnected = onReconnected;
    }

    /**
     * A count of 1 or less fires nothing, so the callback runs only from the second reconnection
     * on.
     */
    private void fireOnReconnection(int reconnectionNumber) {
        if (reconnectionNumber > 1 && getOnReconnected() != null) {
            getOnReconnected().run();
        }
    }

    /**
     * Called only for reconnections seen outside a metadata block; reconnections that arrive while
     * a metadata block is being read do not fire it.
     */
    private void fireOnMetadataOffsetChanged() {
        if (this.onMetadataOffsetChanged != null) {
            this.onMetadataOffsetChanged.run();
        }
    }

}

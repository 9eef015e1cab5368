/*
 * Base of the packet kinds. Readers compare a packet's exact class with ==, so a further subclass
 * of a kind would not match that kind's constant.
 */
package com.mirabex.media.utils.packets;

/**
 * Kind of a packet read from a {@link com.mirabex.media.utils.BasePacketInputStream}. Readers
 * compare a packet's class with the constants below, e.g.
 * {@code packet.getClass() == PacketType.Data}.
 */
public abstract class PacketType {

    public static final Class<DataPacketType> Data = DataPacketType.class;
    public static final Class<EndOfStreamPacketType> EndOfStream = EndOfStreamPacketType.class;
    public static final Class<FatalPacketType> Fatal = FatalPacketType.class;
    public static final Class<ReconnectedPacketType> Reconnected = ReconnectedPacketType.class;

    @Override
    public String toString() {
        // Gives the simple class name, such as "DataPacketType", which FatalPacketType extends
        // with its message.
        return getClass().getSimpleName();
    }
}

package com.mirabex.media.utils.packets;

/**
 * Stream bytes were read.
 */
public class DataPacketType extends PacketType {
}

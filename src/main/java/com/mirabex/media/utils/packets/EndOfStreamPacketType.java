package com.mirabex.media.utils.packets;

/**
 * The stream has ended (or the reader was closed or interrupted).
 */
public class EndOfStreamPacketType extends PacketType {
}

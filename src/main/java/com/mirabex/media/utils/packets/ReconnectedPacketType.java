/*
 * Packet kind signalling that the connection was opened, with the counts a reader needs to
 * continue parsing it.
 */
package com.mirabex.media.utils.packets;

/**
 * The stream was (re)opened; carries the new ICY metadata interval and how many times the
 * connection has been opened so far (1 for the first connection).
 */
public class ReconnectedPacketType extends PacketType {

    public int metaDataOffset;

    public int numberOfReconnections;
}

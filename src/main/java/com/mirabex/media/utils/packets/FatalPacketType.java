/*
 * Marks an unrecoverable stream failure and carries its reason in message.
 */
package com.mirabex.media.utils.packets;

/**
 * The stream failed and could not be opened again.
 */
public class FatalPacketType extends PacketType {

    public String message;

    @Override
    public String toString() {
        // Prints, for example, "FatalPacketType: timeout"; a null message prints as "null".
        return super.toString() + ": " + message;
    }
}

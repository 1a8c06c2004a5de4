/*
 * Names one conference bridge port by its slot number, while all the work happens in native
 * methods. getSoundDevice finds the device's port, connect routes one port's media to another, and
 * adjustTxLevel scales what a port sends.
 */
package com.twilio.client.impl.useragent;

import com.twilio.client.impl.session.SessionException;

/**
 * A port of the engine's conference bridge, through which media flows between the sound device
 * and calls.
 */
public class ConfPort {
    /**
     * The bridge slot that the native methods act on. It is set only by the private constructor
     * and never changes.
     */
    private final int slot;

    private ConfPort(int slot) {
        this.slot = slot;
    }

    /**
     * @return the sound device's port, or null if there is none
     */
    public static native ConfPort getSoundDevice();

    /**
     * Sends this port's media to the sink.
     */
    public native void connect(ConfPort sink) throws SessionException;

    /**
     * Sets the level of the media this port transmits: 0 mutes it, 1 leaves it unchanged.
     */
    public native void adjustTxLevel(float level) throws SessionException;
}

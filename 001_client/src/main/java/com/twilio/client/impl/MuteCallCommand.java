package com.twilio.client.impl;

import com.twilio.client.impl.session.SessionException;
import com.twilio.client.impl.useragent.Call;
import com.twilio.client.impl.useragent.ConfPort;

/**
 * Command that changes the mute status of a connection's call by adjusting
 * its transmit level.
 *
 */
public class MuteCallCommand implements Runnable {
    InternalConnection connection = null;
    boolean mute = false;
    
    /**
     * Construct a MuteCallCommand that mutes or unmutes the given connection's
     * current call.
     * @param inConnection
     * @param inMute
     */
    public MuteCallCommand(InternalConnection inConnection, boolean inMute) {
        if (inConnection == null) {
            throw new IllegalArgumentException("Connection must be non-null when muting");
        }        
        if (inConnection.getCallHandle() == null) {
            throw new IllegalArgumentException("CallHandle must be non-null when muting");
        }
        
        connection = inConnection;
        mute = inMute;
    }

    /**
     * Muting only drops the transmit level to 0.0, and unmuting restores 1.0. The call itself
     * stays up.
     */
    public void run() {
        try {
            // The handle is checked in the constructor but read again here, so it must still be
            // set when this runs. A SessionException is swallowed, so a failed mute is silent.
            Call theCall = (Call)connection.getCallHandle();
            ConfPort confPort = theCall.getConfPort();
            confPort.adjustTxLevel(mute ? 0.0f : 1.0f);
        } catch (SessionException e) {
            // Do nothing.
        }
    }
}

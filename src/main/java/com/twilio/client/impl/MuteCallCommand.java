package com.twilio.client.impl;

import android.util.Log;

import com.twilio.client.impl.session.SessionException;
import com.twilio.client.impl.useragent.Call;
import com.twilio.client.impl.useragent.ConfPort;

/**
 * Command that changes the mute status of a connection's call by adjusting
 * its transmit level.
 *
 */
public class MuteCallCommand implements Runnable {
    private static final String PUBLIC_LOG_TAG = "Connection";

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
            // set when this runs.
            Call theCall = (Call)connection.getCallHandle();
            ConfPort confPort = theCall.getConfPort();
            confPort.adjustTxLevel(mute ? 0.0f : 1.0f);
        } catch (SessionException e) {
            // The level is unchanged, so the connection keeps its former mute status.
            ((InternalConnectionImpl) connection).muted = !mute;
            Log.e(PUBLIC_LOG_TAG, "Failed to change mute status due to error code: " + e.getStatusCode() + ", message: "
                    + e.getLocalizedMessage());
        }
    }
}

/*
 * Runnable that hangs up the Call stored as a connection's call handle, logging any failure
 * instead of letting it propagate.
 */
package com.twilio.client.impl;

import android.util.Log;

import com.twilio.client.impl.session.SessionException;
import com.twilio.client.impl.useragent.Call;

public class HangupCallCommand implements Runnable {
    private static final String PUBLIC_LOG_TAG = "Connection";

    InternalConnection connection = null;

    /**
     * Create a hangup call operation
     *
     * @param inConnection
     *            the internal connection to be disconnected
     */
    public HangupCallCommand(InternalConnection inConnection) {
        // Rejecting null here means run can use connection without a further check.
        if (inConnection == null) {
            throw new IllegalArgumentException("Connection must be non-null when hanging up");
        }

        connection = inConnection;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {
            // The handle is cast to Call, so a handle of another type lands in the Throwable
            // branch and is only logged. A null handle does nothing.
            Call theCall = (Call) connection.getCallHandle();
            if (theCall != null) {
                theCall.hangup();
            }
        } catch (SessionException e) {
            Log.e(PUBLIC_LOG_TAG, "Failed to hangup call due to error code: " + e.getStatusCode() + ", message: "
                    + e.getLocalizedMessage());
        } catch (Throwable e) {
            Log.e(PUBLIC_LOG_TAG, "Failed to hangup call due to error", e);
        }
    }
}

/*
 * Answers an incoming call as a Runnable: the constructor rejects a null connection, and run takes
 * the connection's call handle, attaches the connection to it as user data, then answers, logging
 * any exception instead of throwing it.
 */
package com.twilio.client.impl;

import com.twilio.client.impl.logging.Logger;
import com.twilio.client.impl.useragent.Call;

public class AcceptCallCommand implements Runnable
{
    private static final Logger logger = Logger.getLogger(AcceptCallCommand.class);

    final InternalConnection connection;

    public AcceptCallCommand(InternalConnection inConnection)
    {
        if (inConnection == null)
        {
            throw new IllegalArgumentException("Connection must be non-null when answering call");
        }
        connection = inConnection;
    }

    public void run()
    {
        try
        {
            Call theCall = (Call) connection.getCallHandle();
            // With a null handle nothing is answered and nothing is logged.
            if (theCall != null) {
                theCall.setUserData(connection);
                theCall.answer();
            }
        }
        catch (Exception e)
        {
            logger.e("Failed to answer call", e);
        }
    }
}

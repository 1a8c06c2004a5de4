package com.twilio.client.impl;

import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;

import java.util.Map;
import java.util.UUID;

/**
 * An extension of the Connection interface which has some supplemental methods
 * for the internal call operations. These internal methods should never be
 * accessed directly from the public API.
 */
public interface InternalConnection extends Connection {
    /**
     * Initialize this connection.
     *
     * @param inParameters
     *            parameters to pass to the application
     * @param inDevice
     *            the Device that created the connection
     * @param inCapabilityToken
     *            the JWT connection token (i.e. the "X-Twilio-Token")
     * @param inListener
     *            an application-provided listener
     */
    public void initOutgoingConnection(Map<String, String> inParameters, DeviceImpl inDevice, String inCapabilityToken,
            ConnectionListener inListener);

    /**
     * Initializes this connection.
     *
     * @param inParameters
     *            parameters to pass to the application
     * @param inDevice
     *            the Device that created the connection
     * @param inBridgeToken
     *            the JWT bridge token (i.e. the "X-Twilio-Bridge")
     * @param inIncomingCallSID
     *            the incoming call SID
     * @param inRejectChannel
     *            reject channel from make call request. It may be specified so
     *            the client could post a notification to it if push notification
     *            comes confirming this call is rejected by some other client
     */
    public void initIncomingConnection(Map<String, String> inParameters, DeviceImpl inDevice, String inBridgeToken,
            String inIncomingCallSID, String inRejectChannel);

    /**
     * Get this Connection's JWT token.
     *
     * @return the token string
     */
    public String getToken();

    /**
     * Store some arbitrary native handle with this Connection. Typically this is
     * used to keep track of the underlying calls.
     *
     * @param inHandle
     *            a handle to store
     */
    public void setCallHandle(Object inHandle);

    /**
     * Get the previously stored call handle.
     *
     * @return a previously stored call handle
     */
    public Object getCallHandle();

    /**
     * Get the Call Sid for incoming connection
     */
    public String getIncomingCallSid();

    /**
     * Return the parent Device of this Connection.
     *
     * @return the Device which created this Connection
     */
    public DeviceImpl getDevice();

    /**
     * Set the stored sound id associated with this connection.
     *
     * @param id - sound id of sound playback
     */
    public void setIncomingCallSoundId(int id);

    /**
     * Gets the connection's UUID.
     *
     * @return The connection's UUID.
     */
    public UUID getUUID();

    /**
     * Initiate an outgoing connection.
     */
    public void connect();

    /**
     * Update the InternalConnection state to Calling
     */
    public void handleStateCalling();

    /**
     * Update the InternalConnection state to Incoming
     */
    public void handleStateIncoming();

    /**
     * Update the InternalConnection state to Early
     */
    public void handleStateEarly();

    /**
     * Update the InternalConnection state to Connecting
     */
    public void handleStateConnecting();

    /**
     * Update the InternalConnection state to Confirmed
     */
    public void handleStateConfirmed();

    /**
     * Update the InternalConnection state to Disconnected
     *
     * @param inErrorCode
     *            for non-normal terminations
     * @param inErrorMessage
     *            corresponding message
     */
    public void handleStateDisconnected(int inErrorCode, String inErrorMessage);
}

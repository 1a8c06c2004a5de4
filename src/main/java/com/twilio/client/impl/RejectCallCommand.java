/*
 * Rejects a connection's incoming call by publishing a JSON reject response over the event stream.
 * The constructor captures the call SID and reject channel up front and fails fast if either is
 * missing. As a result, run() only builds and posts the message and never reads the connection
 * again.
 */
package com.twilio.client.impl;

import android.util.Log;

import com.twilio.client.impl.net.EventStream;

import org.json.JSONObject;

/**
 * Wrapper around a realtime message to reject a connection's incoming call.
 *
 */
public class RejectCallCommand implements Runnable {
    private static final String PUBLIC_LOG_TAG = "Connection";

    private EventStream eventStream = null;
    private InternalConnection connection = null;
    
    private String callSid = null;
    private String channel = null;
    
    /**
     * Construct an RejectCall from the given connection. 
     * @param inEventStream The stream to use for reject signaling.
     * @param inConnection The connection whose incoming call will be rejected.
     */
    public RejectCallCommand(EventStream inEventStream, InternalConnection inConnection) {
        if (inEventStream == null) {
            throw new IllegalArgumentException("Cannot reject call with null event stream");
        }        
        if (inConnection == null) {
            throw new IllegalArgumentException("Cannot reject call with null connection");
        }        
        
        eventStream = inEventStream;
        connection = inConnection;
        
        callSid = connection.getIncomingCallSid();
        // The cast ties this command to InternalConnectionImpl; any other InternalConnection
        // implementation throws ClassCastException here.
        channel = ((InternalConnectionImpl)connection).getRejectChannel();
        
        if (callSid == null) {
            throw new IllegalArgumentException("Cannot reject call with no incoming call SID");
        }
        if (channel == null) {
            throw new IllegalArgumentException("Cannot reject call with no realtime channel name");
        }
    }

    public void run() {
        try {
            JSONObject payloadObj = new JSONObject();
            payloadObj.put("CallSid", callSid);
            payloadObj.put("Response", "reject");
            
            // The same channel names both the envelope's subchannel and the post destination.
            String message = RealtimeHelper.buildJsonPayload("publish", channel, payloadObj);
            
            if (!eventStream.postMessage(message, channel, "application/json")) {
                throw new Exception("Failed to post reject message");
            }
        } catch (Exception e) {
            // A JSON error, a false post result and any other exception all end here with only a
            // warning; the caller gets no signal of failure.
            Log.w(PUBLIC_LOG_TAG, "Failed to reject call SID "+callSid);
        } 
    }
}

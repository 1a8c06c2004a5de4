package com.twilio.client.impl.net;

import java.util.Map;

/**
 * This class represents an HTTP long poll.
 */
public abstract class LongPollConnection {
    /** Transfer encoding values as provided by response headers. */
    public enum TransferEncoding { NONE, CHUNKED }
	
    /**
     * This interface provides callbacks for events that occur on
     * an HTTP long poll connection.
     */
    public interface Listener {
        /** This callback is called when the connection has been established. */
        void onConnected();
        
        /**
         * This callback is called when the response headers have been received.
         * @param statusCode The HTTP status code returned by the server.
         * @param statusMessage The (optional) HTTP status message returned by the server.
         * @param responseHeaders The HTTP headers send as part of the response.
         */
        void onHeadersReceived(int statusCode, String statusMessage,
                Map<String, String> responseHeaders);
        
        /**
         * This callback is called whenever a message is received.
         * @param message A map of fields from the message.
         */
        void onMessageReceived(Map<String, Object> message);

        /**
         * This callback is called whenever the poll disconnects.
         */
        void onDisconnected();
        
        /**
         * This callback is called if an error occurs.
         * @param error The error that was encountered.
         * @param willReconnect Whether or not the connection will be re-established automatically.
         */
        void onError(Exception error, boolean willReconnect);
    }
    
    /**
     * Begins a long poll connection to the given URI.
     */
    public abstract void connect();
    
    /**
     * This disconnects and nulls out a long poll thread.
     */
    public abstract void disconnect();
    
    /**
     * Returns whether or not the poll is connected to a URI.
     */
    public abstract boolean isConnected();
}

/*
 * Holds the state and settings shared by long-poll threads. These are the target URI, which a
 * redirect may replace, a private copy of the trusted common names, the listener, and the
 * reconnect wait that subclasses double between retries. It also supplies the connect and back-off
 * timings, the shared handler that callbacks are posted to, and the default-port rule.
 */
package com.twilio.client.impl.net;

import android.net.Uri;
import android.os.Handler;

/**
 * Base thread that maintains an HTTP long poll connection.
 */
abstract class LongPollThread extends Thread {
	/**
	 * The timeout in ms to wait for the thread to terminate
	 * in response to an interruption.
	 */
	public static final int THREAD_JOIN_TIMEOUT = 3000;
	
	/**
	 * Created once, when the class is initialized, and bound to the looper of the thread doing
	 * that, so every instance posts its listener callbacks to that one thread.
	 */
	protected static final Handler handler = new Handler();
	
	/** 
     * The connection timeout in ms to use for TCP connections.
     */
	protected static final int CONNECT_TIMEOUT = 30000;
	/**
	 * The initial reconnect wait in ms. Exponential backoff is used
	 * for additional reconnects.
	 */
	protected static final int INITIAL_RECONNECT_WAIT = 1000;
	
	/**
	 * The maximum reconnect wait in ms. No further exponential backoff occurs
	 * after this level is reached.
	 */
	protected static final int MAX_RECONNECT_WAIT = 120000;
    
    /** The LongPoll connection URI. */
	protected Uri uri;
    
    /**
     * List of X509 common names that this thread
     * trusts to be valid for the target hostname during SSL handshakes.
     */
    protected final String[] allowedCommonNames;
    
    /**
     * The LongPoll connection listener.
     */
	protected final LongPollConnection.Listener listener;
	
	/** Current reconnect wait time, in ms. */
	protected int curReconnectWait;

    /**
     * Constructs a new LongPoll
     * @param uri the URI describing the target to connect the long poll.
     * @param allowedCommonNames if not <code>null</code>, specifies an array of X509 common names to trust.
     * @param listener the listener for the LongPoll notifications.
     */
	LongPollThread(Uri uri, String[] allowedCommonNames, LongPollConnection.Listener listener) {
		this.curReconnectWait = INITIAL_RECONNECT_WAIT;
		this.uri = uri;
		// The array is copied, so later changes to the caller's array do not alter the names this
		// thread trusts.
		this.allowedCommonNames = allowedCommonNames != null ? 
        		new String[allowedCommonNames.length] : null;
        if (this.allowedCommonNames != null) {
        	System.arraycopy(allowedCommonNames, 0, this.allowedCommonNames, 0,
        			allowedCommonNames.length);
        }
		this.listener = listener;
	}

	/**
	 * @return the port number explicitly specified in <code>uri</code> or
	 * the default port for the transport protocol specified in
	 * <code>uri</code>.
	 */
    protected int portForUri(Uri uri) {
        int port = uri.getPort();
        
    	if (port <= 0) {
    		if (uri.getScheme().equals("https")) {
	   			 port = 443;
	   		 } else {
	   			 port = 80;
	   		 }
    	}
    	
    	return port;
    }
	
	abstract boolean isConnected();
}

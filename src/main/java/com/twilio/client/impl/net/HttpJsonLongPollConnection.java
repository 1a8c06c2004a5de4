/*
 * Exposes one HttpJsonLongPollThread through the public LongPollConnection API: the constructor
 * builds the thread from the parsed URL, connect starts it, disconnect interrupts it and waits a
 * bounded time, and isConnected reads the thread's flag. A Java thread can start only once, and
 * disconnect drops the reference, so each instance covers one connect/disconnect cycle.
 */
package com.twilio.client.impl.net;

import android.net.Uri;

/**
 * This class represents an HTTP long poll that expects JSON encoded messages.
 */
public class HttpJsonLongPollConnection extends LongPollConnection {
	private HttpJsonLongPollThread thread;
	
    /**
     * Create a new long poll.
     *
     * @param url The URL for the long poll, must have either a HTTP or 
     *  HTTPS scheme.
     * @param allowedCommonNames If not <code>null</code>, specifies the X509 common names to trust
     * @param listener The listener to use for delivering events from the poll.
     */
    public HttpJsonLongPollConnection(String url, String[] allowedCommonNames, Listener listener) {
    	thread = new HttpJsonLongPollThread(Uri.parse(url), allowedCommonNames, listener);
    }

    public HttpJsonLongPollConnection(String url, Listener listener) {
    	this(url, null, listener);
    }

    /** {@inheritDoc} */
    @Override
    public void connect() {
        if (thread.isAlive()) {
            throw new RuntimeException(
                    "HTTPLongPollConnection.connect() called while already connected");
        }
        thread.start();
    }

    /** {@inheritDoc} */
    @Override
    public void disconnect() {
        if (thread.isAlive()) {
            thread.interrupt();
            try {
                // Waits at most THREAD_JOIN_TIMEOUT ms, so disconnect returns even if the thread
                // has not finished by then.
                thread.join(LongPollThread.THREAD_JOIN_TIMEOUT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        thread = null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConnected() {
        return thread.isConnected();
    }
}

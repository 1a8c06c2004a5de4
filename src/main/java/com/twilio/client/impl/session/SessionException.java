/*
 * Checked exception that carries the native SIP stack's status code along with its message, so
 * callers can branch on the code.
 */
package com.twilio.client.impl.session;

/**
 * Raised by the native SIP stack with its status code.
 */
public class SessionException extends Exception {

    private final int statusCode;

    public SessionException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

package com.twilio.client.impl;

/**
 * Checked exception that carries only a message string.
 */
public class TwilioClientException extends Exception {

    public TwilioClientException(String msg) {
        super(msg);
    }
}

/*
 * Checked exception carrying only a message for capability-token parse failures.
 */
package com.twilio.client.impl;

public class CapabilityTokenParseException extends Exception {

    public CapabilityTokenParseException(String message) {
        super(message);
    }
}

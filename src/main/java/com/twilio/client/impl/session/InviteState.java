package com.twilio.client.impl.session;

/**
 * InviteState summarizes an invite session state.
 */
public enum InviteState {
    /**
     * NULL is a state constant, not a Java null reference.
     */
    NULL,
    CALLING,
    INCOMING,
    EARLY,
    CONNECTING,
    CONFIRMED,
    DISCONNECTED
}

package com.twilio.client.impl.useragent;

/**
 * Useragent constants
 *
 */
public abstract class UserAgentConstants {

    /**
     * Invalid ID
     */
    public final static int INVALID_ID = -1;
}

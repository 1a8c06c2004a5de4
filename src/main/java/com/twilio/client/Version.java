/*
 * Holds the SDK version string as the class's only constant.
 */
package com.twilio.client;

public abstract class Version {

    public static final String SDK_VERSION = "1.0.0-c28874e";
}

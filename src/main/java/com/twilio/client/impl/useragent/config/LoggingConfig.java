/*
 * Carries one public, mutable console log level that callers set directly.
 */
package com.twilio.client.impl.useragent.config;

public class LoggingConfig {
    public int consoleLevel;
}

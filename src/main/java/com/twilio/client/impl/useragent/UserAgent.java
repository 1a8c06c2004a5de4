/*
 * Loads the useragent native library when the class is initialized and exposes a single lazily
 * created user agent. All of its operations run in native code: setup with configs, creation of
 * SIP and media transports, start, account management, nameserver refresh and destroy. Errors from
 * these operations come back as SessionException with the stack's status code.
 */
package com.twilio.client.impl.useragent;

import com.twilio.client.impl.session.Account;
import com.twilio.client.impl.session.SessionException;
import com.twilio.client.impl.session.Transport;
import com.twilio.client.impl.useragent.config.AccountConfig;
import com.twilio.client.impl.useragent.config.LoggingConfig;
import com.twilio.client.impl.useragent.config.MediaConfig;
import com.twilio.client.impl.useragent.config.TransportConfig;
import com.twilio.client.impl.useragent.config.UserAgentConfig;

/**
 * The SIP user agent of the native engine. There is one per process.
 */
public class UserAgent {

    static {
        // Runs once, on the class's first use, so a missing library fails right there with
        // UnsatisfiedLinkError, before get can return anything.
        System.loadLibrary("useragent");
    }

    private static UserAgent instance;

    private UserAgent() {
    }

    /**
     * Synchronized so that two threads calling at once still share one instance. The instance is
     * never cleared, so get keeps returning the same object even after destroy.
     */
    public static synchronized UserAgent get() {
        if (instance == null) {
            instance = new UserAgent();
        }
        return instance;
    }

    /**
     * The callbacks of the config receive every transport, call and media event.
     */
    public native void init(UserAgentConfig config, LoggingConfig loggingConfig, MediaConfig mediaConfig) throws SessionException;

    public native void createTransport(Transport.Type type, TransportConfig config) throws SessionException;

    public native void createMediaTransports(TransportConfig config) throws SessionException;

    public native void start() throws SessionException;

    public native boolean canResolveSrvRecords();

    public native Account addAccount(AccountConfig config, boolean setDefault) throws SessionException;

    public native void deleteAccount(Account account) throws SessionException;

    public native void updateNameservers() throws SessionException;

    public native void destroy() throws SessionException;
}

/*
 * Bundles the callbacks for transport, call and call-media state changes with a session expiry and
 * an optional user-agent string. The shorter constructors chain to the full one, passing -1 and
 * then null, so they keep the 14400 default and leave the user agent null.
 */
package com.twilio.client.impl.useragent.config;

import com.twilio.client.impl.session.Event;
import com.twilio.client.impl.session.Transport;
import com.twilio.client.impl.useragent.Call;

public class UserAgentConfig {
    /**
     * Receivers of state changes; this config only stores the implementation and hands it out.
     */
    public interface Callbacks {
        void onTransportState(Transport transport, Transport.State state, Transport.StateInfo info);
        void onCallState(Call call, Event e);
        void onCallMediaState(Call call);
    }

    private Callbacks callbacks;
    /**
     * Replaced only by a positive argument: 0 or -1 keep 14400, while 1800 is stored.
     */
    private int sessExpires = 14400;
    private String userAgent;

    public UserAgentConfig(Callbacks callbacks, int sessExpires, String userAgent) {
        this.callbacks = callbacks;
        // non-positive values keep the default session expiry
        if (sessExpires > 0) {
            this.sessExpires = sessExpires;
        }
        this.userAgent = userAgent;
    }
    public UserAgentConfig(Callbacks callbacks, int sessExpires) {
        this(callbacks, sessExpires, null);
    }
    public UserAgentConfig(Callbacks callbacks) {
        this(callbacks, -1);
    }

    public Callbacks getCallbacks() {
        return callbacks;
    }

    public int getSessExpires() {
        return sessExpires;
    }

    public String getUserAgent() {
        return userAgent;
    }
}

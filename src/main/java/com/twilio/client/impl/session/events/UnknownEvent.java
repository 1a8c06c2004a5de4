package com.twilio.client.impl.session.events;

import com.twilio.client.impl.session.Event;

/**
 * Unknown event
 */
public class UnknownEvent extends Event {

    /**
     * Constructs an unknown event
     */
    public UnknownEvent() {
        // Unlike the other events here, this one can be built from outside. It carries no data.
        super(Type.UNKNOWN);
    }

}

package com.twilio.client.impl.session.events;

import com.twilio.client.impl.session.Event;

/**
 * Signals an error on transport layer
 */
public class TransportErrorEvent extends Event {

    /**
     * This constructor is private and takes no data, so the event carries only the TRANSPORT_ERROR
     * type.
     */
    private TransportErrorEvent() {
        super(Type.TRANSPORT_ERROR);
    }

}

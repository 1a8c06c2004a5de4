/*
 * Payload-free event fixed to TIMER, with a private constructor.
 */
package com.twilio.client.impl.session.events;

import com.twilio.client.impl.session.Event;

/**
 * Timer expiration event
 */
public class TimerEvent extends Event {

    private TimerEvent() {
        super(Type.TIMER);
    }

}

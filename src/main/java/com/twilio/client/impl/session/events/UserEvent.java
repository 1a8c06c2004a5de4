/*
 * Payload-free event fixed to USER, with a private constructor.
 */
package com.twilio.client.impl.session.events;

import com.twilio.client.impl.session.Event;

/**
 * User event
 */
public class UserEvent extends Event {

    private UserEvent() {
        super(Type.USER);
    }

}

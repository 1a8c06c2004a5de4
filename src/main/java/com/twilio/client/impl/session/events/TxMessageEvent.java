/*
 * Payload-free event fixed to TX_MSG, with a private constructor.
 */
package com.twilio.client.impl.session.events;

import com.twilio.client.impl.session.Event;

public class TxMessageEvent extends Event {

    private TxMessageEvent() {
        super(Type.TX_MSG);
    }

}

/*
 * Event of type RX_MSG that carries one received Message inside an RxData holder; both
 * constructors are private, so ordinary Java code elsewhere cannot build either type.
 */
package com.twilio.client.impl.session.events;

import com.twilio.client.impl.session.Event;
import com.twilio.client.impl.session.Message;

/**
 * Incoming message rx event
 */
public class RxMessageEvent extends Event {

    /**
     * Structure describing an incoming message
     */
    public static class RxData {
        private Message message;

        private RxData(Message m) {
            this.message = m;
        }

        public Message getMessage() {
            return message;
        }
    }

    private RxData rxData;

    /**
     * The type is fixed to RX_MSG here; only the RxData payload varies.
     */
    private RxMessageEvent(RxData rxData) {
        super(Type.RX_MSG);
        this.rxData = rxData;
    }

    public RxData getRxData() {
        return rxData;
    }
}

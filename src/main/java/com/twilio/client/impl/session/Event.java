package com.twilio.client.impl.session;

/**
 * Event represents SIP stack event.
 * It typically consist of {@link Event.Type event type} and event data.
 * Its content depends on the event type.
 */
public abstract class Event {

    /**
     * The event type summary
     */
    public enum Type {
        /**
         * UNKNOWN is the type that UnknownEvent passes in.
         */
        UNKNOWN,
        TIMER,
        TX_MSG,
        RX_MSG,
        TRANSPORT_ERROR,
        TSX_STATE,
        USER
    }

    /**
     * The event type
     */
    private Type type;

    /**
     * Creates new event with given type
     *
     * @param type Event type
     */
    protected Event(Type type) {
        // The type is set once here and has no setter. Each subclass fixes its type by the value
        // it passes to super.
        this.type = type;
    }

    /**
     * Returns event type
     *
     * @return Event type
     */
    public Type getType() {
        return type;
    }

}

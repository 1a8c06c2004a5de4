/*
 * Event of type TSX_STATE that carries a second event type and its data, kept as an untyped
 * Object; the constructor is private, and both fields are final.
 */
package com.twilio.client.impl.session.events;

import com.twilio.client.impl.session.Event;

public class TsxStateEvent extends Event {

    private final Type sourceEventType;
    /**
     * Held as Object, so this class does not fix its concrete type.
     */
    private final Object sourceEventData;

    private TsxStateEvent(Type sourceEventType, Object sourceEventData) {
        super(Type.TSX_STATE);
        this.sourceEventType = sourceEventType;
        this.sourceEventData = sourceEventData;
    }

    public Type getSourceEventType() {
        return sourceEventType;
    }

    public Object getSourceEventData() {
        return sourceEventData;
    }
}

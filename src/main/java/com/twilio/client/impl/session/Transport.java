package com.twilio.client.impl.session;

/**
 * Transport represents a transport session.
 */
public class Transport {

    /**
     * Enumerates supported transport types
     */
    public enum Type {
        UNSPECIFIED, UDP, TCP, TLS, SCTP,
        LOOP, LOOP_DGRAM,
        UDP6, TCP6
    }

    /**
     * State information of the transport
     */
    public static class StateInfo {
        /**
         * The fields are public and mutable, and two of them are untyped.
         */
        public int status;
        public Object extendedInfo;
        public Object userData;
    }

    /**
     * Enumerates transport states
     */
    public enum State {
        CONNECTED,
        DISCONNECTED,
    }

    /**
     * This stays -1 unless assigned. No Java code here writes transportId, transportPtr or type.
     */
    private int transportId = -1;
    private long transportPtr;
    private Type type;

    /**
     * Only this class can call the private constructor.
     */
    private Transport() {
    }

    public native void addRef();
    public native void decRef();

    public int getTransportId() {
        return transportId;
    }

    public Type getType() {
        return type;
    }
}

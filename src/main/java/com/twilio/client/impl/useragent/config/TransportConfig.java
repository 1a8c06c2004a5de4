/*
 * Describes a transport for UserAgent.createTransport or createMediaTransports. Each constructor
 * sets one group of fields and leaves the rest at null or 0.
 */
package com.twilio.client.impl.useragent.config;

public class TransportConfig {

    public enum QosType {
        VOICE
    }

    public static class TLSSettings {
        public enum SSLMethod {
            TLSV1_2
        }

        /**
         * Public and mutable, unlike the private fields of the enclosing class. TLSV1_2 is the
         * only method offered.
         */
        public SSLMethod sslMethod;
    }

    /**
     * 0 lets the engine choose the port.
     */
    private int port;
    private QosType qosType;
    private TLSSettings tlsSettings;

    public TransportConfig() {
    }

    public TransportConfig(TLSSettings tlsSettings) {
        this.tlsSettings = tlsSettings;
    }

    /**
     * Leaves tlsSettings null, so this form gives a transport with a port and QoS type but no TLS
     * settings.
     */
    public TransportConfig(int port, QosType qosType) {
        this.port = port;
        this.qosType = qosType;
    }
}

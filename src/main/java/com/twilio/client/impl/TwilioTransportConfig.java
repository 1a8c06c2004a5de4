package com.twilio.client.impl;

import com.twilio.client.impl.session.Transport;

/**
 * Contains transport specific configuration details
 */
class TwilioTransportConfig {
    /**
     * Defaults to TLS. Code in the package may override it per instance.
     */
    Transport.Type transportType = Transport.Type.TLS;
}

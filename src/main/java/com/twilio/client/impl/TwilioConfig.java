/*
 * Bundles one transport config and one media config, each newly constructed.
 */
package com.twilio.client.impl;

class TwilioConfig {
    TwilioTransportConfig transportConfig = new TwilioTransportConfig();
    TwilioMediaConfig mediaConfig = new TwilioMediaConfig();
}

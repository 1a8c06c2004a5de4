/*
 * Abstracts obtaining an EventStream from a capability token, its capabilities and the requested
 * features.
 */
package com.twilio.client.impl.net;

import com.twilio.client.Device;

import java.util.EnumSet;
import java.util.Map;

public interface EventStreamFactory {
	public EventStream get(final String capabilityToken, final Map<Device.Capability,Object> caps, final EnumSet<EventStream.Feature> features);
}

/*
 * Hands out one shared MetricsPublisher, built lazily by the holder class on the first get(), so
 * every caller shares the same recording state.
 */
package com.twilio.client.impl;

public class MetricsPublisherSingleton implements MetricsPublisherFactory {
	
	public static final MetricsPublisherFactory INSTANCE = new MetricsPublisherSingleton();

	public MetricsPublisher get() {
		return InstanceHolder.INSTANCE;
	}
	
	private static class InstanceHolder {
		public static final MetricsPublisher INSTANCE = new MetricsPublisher();
	}

}

/*
 * Holds immutable media settings for UserAgent.init: the noVad flag, quality, ecTailMs and the
 * record and playback latencies. The class has no getters, so no Java code reads these values back
 * through it.
 */
package com.twilio.client.impl.useragent.config;

public class MediaConfig {
    private final boolean noVad;
    private final int quality;
    private final int ecTailMs;
    private final int soundRecordLatencyMs;
    private final int soundPlaybackLatencyMs;

    public MediaConfig(boolean noVad, int quality, int ecTailMs, int soundRecordLatencyMs, int soundPlaybackLatencyMs) {
        this.noVad = noVad;
        this.quality = quality;
        this.ecTailMs = ecTailMs;
        this.soundRecordLatencyMs = soundRecordLatencyMs;
        this.soundPlaybackLatencyMs = soundPlaybackLatencyMs;
    }
}

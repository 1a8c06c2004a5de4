package com.twilio.client.impl;

/**
 * Container for twilio media configuration specific details
 *
 */
class TwilioMediaConfig {
    /**
     * Package defaults. Each instance starts with these values, which callers may overwrite.
     */
    boolean vadEnabled = false;
    int voiceQuality = 6;
    int echoCancellationTailMS = 200;
    int soundRecordLatencyMS = 100;
    int soundPlaybackLatencyMS = 140;
}

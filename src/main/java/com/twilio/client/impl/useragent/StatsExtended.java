/*
 * Adds a capture timestamp to call statistics. It copies nine fields from a Call.Stats snapshot
 * and renders one sample as the nested JSON object used in a Metric's quality array.
 */
package com.twilio.client.impl.useragent;

import android.util.Log;

import org.json.JSONObject;

public class StatsExtended extends Call.Stats {

	/**
	 * Seconds since the epoch, set only by the copying constructor. The no-argument constructor
	 * leaves it at 0.
	 */
	private long timestamp;

	public StatsExtended() {
		super();
	}

	public StatsExtended(Call.Stats stat) {
		super();
		populateFields(stat);
		this.timestamp = System.currentTimeMillis() / 1000;
	}

	/**
	 * Only these nine fields are copied. A field added to Call.Stats must be added here and in
	 * toJsonHelper to be sent.
	 */
	private void populateFields(Call.Stats stat) {
		this.packetsReceived = stat.packetsReceived;
		this.packetsLost = stat.packetsLost;
		this.packetsSent = stat.packetsSent;
		this.bytesReceived = stat.bytesReceived;
		this.bytesSent = stat.bytesSent;
		this.jitter = stat.jitter;
		this.rtt = stat.rtt;
		this.audioInputLevel = stat.audioInputLevel;
		this.audioOutputLevel = stat.audioOutputLevel;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Returns null instead of throwing, and Metric places that null straight into its quality
	 * array.
	 */
	public JSONObject toJson() {
		try {
			return toJsonHelper();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.toString());
			return null;
		}
	}
	
	/**
	 * Packet counts go under "packets", byte counts under "bytes", and audio levels under "audio",
	 * while jitter and rtt sit at the top level. The packet and byte values and jitter and rtt
	 * come from the inherited getters, while the audio levels are read straight from the fields.
	 */
	public JSONObject toJsonHelper() throws Exception {
		JSONObject toReturn = new JSONObject();
		toReturn.put("timestamp", getTimestamp());
		JSONObject packets = new JSONObject();
		// "recvlost" is the number of received packets lost.
		packets.put("recvlost", getPacketsLost());
		packets.put("recvtot", getPacketsReceived());
		packets.put("senttot", getPacketsSent());
		toReturn.put("packets", packets);
		JSONObject bytes = new JSONObject();
		bytes.put("recvtot", getBytesReceived());
		bytes.put("senttot", getBytesSent());
		toReturn.put("bytes", bytes);
		toReturn.put("jitter", getJitter());
		toReturn.put("rtt", getRtt());
		JSONObject audio = new JSONObject();
		audio.put("inlvl", this.audioInputLevel);
		audio.put("outlvl", this.audioOutputLevel);
		toReturn.put("audio", audio);
		return toReturn;
	}

	@Override
	public String toString() {
		return "StatExtended [timestamp=" + timestamp + ", packetsReceived="
				+ packetsReceived + ", packetsLost=" + packetsLost
				+ ", packetsSent=" + packetsSent + ", bytesReceived="
				+ bytesReceived + ", bytesSent=" + bytesSent + ", jitter="
				+ jitter + ", rtt=" + rtt + ", audioInputLevel="
				+ audioInputLevel + ", audioOutputLevel=" + audioOutputLevel
				+ "]";
	}

}

/*
 * Bundles one batch of stats samples with the call's details and turns it into the JSON body that
 * MetricsPublisher posts. The body holds the call and account ids, direction, platform and SDK
 * versions, start time, and a quality array with one object per sample in list order.
 */
package com.twilio.client.impl.useragent;

import android.os.Build;

import com.twilio.client.Device;
import com.twilio.client.Twilio;
import com.twilio.client.impl.logging.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Metric {

	private static final String PLATFORM = "ANDROID";
	/**
	 * Kept by reference. MetricsPublisher passes in a copy of its shared list.
	 */
	private List<StatsExtended> statsList;
	private Device device;
	private Direction direction;
	private long startTime;
	private Logger logger = Logger.getLogger(Metric.class);
	private String callSid;

	public Metric(List<StatsExtended> statsList, Device device,
			String callSid, boolean isIncoming, long startTime) {
		this.statsList = statsList;
		this.device = device;
		this.direction = isIncoming ? Direction.INBOUND : Direction.OUTBOUND;
		this.startTime = startTime;
		this.callSid = callSid;
	}

	/**
	 * Returns null instead of throwing when building fails, for example when device is null.
	 */
	public JSONObject toJson() {
		try {
			return toJsonHelper();
		} catch (Exception e) {
			logger.e(e.toString());
			return null;
		}
	}

	private JSONObject toJsonHelper() throws Exception {
		JSONObject toReturn = new JSONObject();
		toReturn.put("callsid", callSid);
		toReturn.put("accountsid",
				device.getCapabilities().get(Device.Capability.ACCOUNT_SID));
		toReturn.put("direction", direction);
		toReturn.put("platform", PLATFORM);
		// Joins the device name and API level, e.g. "<device name> - Android Version: 19".
		toReturn.put("platformversion", AndroidDevices.getDeviceName() + " - Android Version: " + (Build.VERSION.SDK_INT ) );
		toReturn.put("sdkversion", Twilio.getVersion());
		toReturn.put("starttime", startTime);
		JSONArray quality = new JSONArray();
		for (StatsExtended stats : statsList) {
			quality.put(stats.toJson());
		}
		toReturn.put("quality", quality);
		return toReturn;
	}

	public static enum Direction {
		INBOUND, OUTBOUND
	}
}

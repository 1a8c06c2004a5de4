/*
 * Routes Android log output through a small set of public tags. A caller passes either a class or
 * a raw tag. resolveTag maps that name through static tables that the static initializer fills
 * once. Each level method then forwards the message to android.util.Log under the resolved tag.
 * Instances keep the class's simple name and delegate to the static methods.
 */
package com.twilio.client.impl.logging;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Logger {

	/**
	 * Consulted only for names left after an Impl suffix is stripped; filled once by the static
	 * block and only read afterwards.
	 */
	private static final Set<String> publicTags = new HashSet<String>();
	/**
	 * Maps an internal simple class name to the public tag it logs under.
	 */
	private static final Map<String, String> tagMapping = new HashMap<String, String>();

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	/**
	 * A logger that logs under the class's simple name, mapped onto the public tags.
	 */
	public static Logger getLogger(Class<?> cls) {
		// Only the simple name is kept, so a class ConnectionImpl yields the tag ConnectionImpl,
		// which is resolved at each log call rather than here.
		return new Logger(cls.getSimpleName());
	}

	public void d(String msg) {
		d(tag, msg);
	}

	public void e(String msg) {
		e(tag, msg);
	}

	public void e(String msg, Throwable t) {
		e(tag, msg, t);
	}

	static {
		publicTags.add("Twilio");
		publicTags.add("Device");
		publicTags.add("Connection");
		publicTags.add("PresenceEvent");

		for(String tag : new String[] { "InternalConnectionImpl",
										"HangupCallCommand",
										"MakeCallCommand",
										"MuteCallCommand",
										"ReinviteCallCommand",
										"RejectCallCommand",
										"SendDigitsCommand" })
		{
			tagMapping.put(tag, "Connection");
		}

		for(String tag : new String[] { "EventStream", 
										"HttpLongPollThread", 
										"HttpJsonLongPollConnection", 
										"CallControlManager",
										"TwilioSSLSocketFactory",
										"CapabilityTokenParser",
										"RealtimeHelper" })
		{
			tagMapping.put(tag, "Device");
		}

		for(String tag : new String[] { "AwesomeSoundPool",
										"AwesomeSoundPoolLoadThread",
										"AwesomeSoundPoolPlayThread",
										"WaveFile",
										"MediaManager",
										"TwilioClientService",
										"TwilioClientServiceImpl" })
		{
			tagMapping.put(tag, "Twilio");
		}
	}

	/**
	 * A direct mapping wins. Otherwise only names ending in Impl fall back: ConnectionImpl strips
	 * to Connection, a public tag, and keeps it, while FooImpl strips to Foo, neither public nor
	 * mapped, so it becomes Twilio.
	 */
	private static String resolveTag(String tag)
	{
		String realTag = tagMapping.get(tag);
		if (realTag == null && tag.endsWith("Impl"))
		{
			// Drops the four characters of the Impl suffix.
			realTag = tag.substring(0, tag.length() - 4);
			// keep the stripped name if it is a public tag, else map it,
			// then default to Twilio
			if (!publicTags.contains(realTag))
				realTag = tagMapping.get(realTag);
			if (realTag == null)
			{
				realTag = "Twilio";
			}
		}
		return realTag;
	}

	/**
	 * Every level method resolves the tag anew on each call before handing it to android.util.Log.
	 */
	public static void e(String tag, String msg) {
		Log.e(resolveTag(tag), msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(resolveTag(tag), msg, t);
	}

	public static void w(String tag, String msg) {
		Log.w(resolveTag(tag), msg);
	}

	public static void w(String tag, String msg, Throwable t) {
		Log.w(resolveTag(tag), msg, t);
	}

	public static void i(String tag, String msg) {
		Log.i(resolveTag(tag), msg);
	}

	public static void i(String tag, String msg, Throwable t) {
		Log.i(resolveTag(tag), msg, t);
	}

	public static void d(String tag, String msg) {
		Log.d(resolveTag(tag), msg);
	}

	public static void d(String tag, String msg, Throwable t) {
		Log.d(resolveTag(tag), msg, t);
	}
}

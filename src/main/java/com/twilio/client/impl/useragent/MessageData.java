package com.twilio.client.impl.useragent;

import java.util.Collections;
import java.util.Map;

/**
 * Message data.
 */
public class MessageData {
	private Map<String, String> headers;
	private String contentType;
	private String body;

	/**
	 * Create a new data object.
	 * @param headers Headers
	 * @param contentType The content type
	 * @param body The message body
	 */
	public MessageData(final Map<String, String> headers,
		final String contentType, final String body) {
		// This wraps the map as a read-only view. Later changes to the caller's map still show
		// through, but none can be made through getHeaders.
		if (headers != null) {
			this.headers = Collections.unmodifiableMap(headers);
		} else {
			this.headers = Collections.<String, String>emptyMap();
		}
		this.contentType = contentType;
		this.body = body;
	}

	/**
	 * Create a new data object.
	 *
	 * @param headers The headers
	 */
	public MessageData(final Map<String, String> headers){
		this(headers, null, null);
	}

	/**
	 * Get the headers.
	 *
	 * @return The headers
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * The content type of the message data.
	 *
	 * @return The content type
	 */
	public String getContentType(){
		return contentType;
	}

	/**
	 * The message body.
	 *
	 * @return The body
	 */
	public String getBody(){
		return body;
	}
}

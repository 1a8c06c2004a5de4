package com.twilio.client.impl.useragent;

import com.twilio.client.impl.session.Account;
import com.twilio.client.impl.session.InviteState;
import com.twilio.client.impl.session.SessionException;
import com.twilio.client.impl.session.Transport;

/**
 * Manages the state of a call
 *
 */
public class Call {
	public static enum MediaStatus
	{
		/**
		 * Media session not yet started
		 */
		NONE,
		/**
		 * Media session is active
		 */
		ACTIVE,
		/**
		 * Media has been hold by local party
		 */
		LOCAL_HOLD,
		/**
		 * Media has been hold by remote party
		 */
		REMOTE_HOLD,
		/**
		 * Media error
		 */
		ERROR,
	};

	/**
	 * Call information
	 *
	 */
	public static class Info {
		private String callId;
		private MediaStatus mediaStatus;
		private InviteState state;
		private int lastStatus;
		private ConfPort confSlot;
		private String remoteContact;

		private Info() { }

		/**
		 * Get the call id
		 */
		public String getCallId() {
			return this.callId;
		}

		/**
		 * Get the media status
		 */
		public MediaStatus getMediaStatus() {
			return this.mediaStatus;
		}

		/**
		 * Get the state of the call
		 */
		public InviteState getState() {
			return this.state;
		}

		/**
		 * Get the last call status
		 */
		public int getLastStatus() {
			return this.lastStatus;
		}

		/**
		 * Get the conference slot
		 */
		public ConfPort getConfSlot() {
			return this.confSlot;
		}

		/**
		 * Get the remote contact
		 */
		public String getRemoteContact() {
			return this.remoteContact;
		}
	}

	/**
	 * Only the private constructor assigns this from Java code.
	 */
	private int callId;
	private Account account;
	private String uri;
	private Transport transport;
	private Object userData;

	private native void makeCall(Account account, String uri, MessageData customHeaders) throws SessionException;

	/**
	 * If makeCall throws, no Call is returned. The transport starts out null until setTransport is
	 * called.
	 */
	public Call(Account account, String uri, Object userData, MessageData customHeaders) throws SessionException {
		this.account = account;
		this.uri = uri;
		this.userData = userData;

		makeCall(account, uri, customHeaders);
	}

	private Call(int callId, Account account, String uri) {
		this.callId = callId;
		this.account = account;
		this.uri = uri;
	}
	public int getCallId() {
		return this.callId;
	}

	/**
	 * Get the account related to the call
	 * @return The account
	 */
	public Account getAccount() {
		return this.account;
	}

	/**
	 * Get the destination URI related to the call
	 * @return The URI
	 */
	public String getUri() {
		return this.uri;
	}

	/**
	 * Get the transport used to place this call
	 * @return The transport
	 */
	public Transport getTransport() {
		return this.transport;
	}

	/**
	 * Set the transport for this call, taking a reference on the new one
	 * and releasing the reference on the previous one.
	 * @param transport The transport, or null to release the current one
	 */
	public void setTransport(Transport transport) {
		// Take the new reference before dropping the old one. Then passing the transport already
		// held never lets its count fall to zero in between.
		if (transport != null) {
			transport.addRef();
		}

		if (this.transport != null) {
			this.transport.decRef();
		}

		this.transport = transport;
	}

	/**
	 * Store user customizeable data on the call.
	 *
	 * @param userData the data
	 */
	public void setUserData(final Object userData) {
		this.userData = userData;
	}

	/**
	 * Retrieve the user customizeable data from the call.
	 *
	 * @return the stored object
	 */
	public Object getUserData() {
		return userData;
	}

	/**
	 * Return information about the call.
	 *
	 * @return The information object.
	 * @throws SessionException
	 */
	public native Info getCallInfo() throws SessionException;

	/**
	 * Get the conference port info for this call's media.
	 *
	 * @return The conference port info object.
	 * @throws IllegalArgumentException
	 */
	public native ConfPort getConfPort() throws IllegalArgumentException;

	/**
	 * Send DTMF digits to remote.
	 *
	 * @param digits
	 *            DTMF string digits to be sent
	 * @throws SessionException
	 */
	public native void dialDTMF(String digits) throws SessionException;

	/**
	 * Answer an incoming call.
	 * @throws SessionException
	 */
	public native void answer() throws SessionException;

	/**
	 * Send a re-INVITE for the call through the given account to the given SIP URI.
	 * @throws SessionException
	 */
	public native void sendReinvite(Account account, String sipUri) throws SessionException;

	/**
	 * Hangup the call
	 * @param statusCode The call status code to use.
	 * @param status The call status text.
	 * @param customHeaders Headers to include with the hangup
	 */
	public native void hangup(int statusCode, String status, MessageData customHeaders) throws SessionException;

	/**
	 * Hangup the call with the default status code and reason.
	 * @throws SessionException
	 */
	public void hangup() throws SessionException {
		// Status code 0 and a null status and headers ask for the default code and reason.
		hangup(0, null, null);
	}

	@Override
	protected void finalize() {
		setTransport(null);
	}
}

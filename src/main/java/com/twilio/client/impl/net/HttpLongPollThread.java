/*
 * Runs the HTTP long poll on this thread. Each pass of run opens a plain or TLS socket, writes a
 * GET request and reads the status line and headers. It then reads the body until the stream ends,
 * handing each line or chunk to the subclass's handleMessage. After every pass the socket is
 * released, and the outcome picks the next step: follow a redirect at once, reconnect at once
 * after a clean end of stream, retry after a growing delay, or stop on an interrupt or a fatal
 * status. Listener callbacks are always posted to the shared handler, never run here.
 */
package com.twilio.client.impl.net;

import android.net.Uri;
import android.util.Log;

import com.twilio.client.impl.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ssl.SSLSocketFactory;

abstract class HttpLongPollThread extends LongPollThread {

	private static final String PUBLIC_LOG_TAG = "Device";

	private LongPollConnection.TransferEncoding transferEncoding;
	private Socket socket;
	/**
	 * Written by this thread and read by isConnected from other threads, hence volatile; it is
	 * cleared after every pass.
	 */
	private volatile boolean connected;
	
	HttpLongPollThread(Uri uri, String[] allowedCommonNames, LongPollConnection.Listener listener) {
		super(uri, allowedCommonNames, listener);
		transferEncoding = LongPollConnection.TransferEncoding.NONE;
	}
	
	void setTransferEncoding(LongPollConnection.TransferEncoding transferEncoding) {
		this.transferEncoding = transferEncoding;
	}
	
	//
	// Step 1: This establishes the TCP socket to the server.
	//
	
	private void setUpSocket() throws
	UnknownHostException, IOException, InterruptedException,
	KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
		// The scheme is compared case-sensitively, so only lower-case "http" and "https" pass, and
		// anything else throws before any socket is made.
		boolean needSSL = uri.getScheme().equals("https");			
		if (!needSSL && !uri.getScheme().equals("http")) {
			throw new IllegalArgumentException("Only http and https sockets are supported");
		}
	
		final int port = portForUri(uri);
	
		// Set up socket
		socket = new Socket();
		socket.setKeepAlive(true);
	
		InetSocketAddress addr = new InetSocketAddress(uri.getHost(), port);
		// Interrupts are checked around each blocking step, so a disconnect during setup ends the
		// pass with InterruptedException before any request is sent.
		if (isInterrupted()) {
			throw new InterruptedException();
		}
		socket.connect(addr, CONNECT_TIMEOUT);
		if (isInterrupted()) {
			throw new InterruptedException();
		}
	
		if (needSSL) {
			// Layer SSL over the connected socket, checking the allowed
			// common names if any were given.
			SSLSocketFactory sf;
			if (allowedCommonNames != null) {
				sf = new TwilioSSLSocketFactory(allowedCommonNames);
			} else {
				sf = SSLSocketFactory.getSocketFactory();
			}
			// Layers TLS over the already connected socket; the final true makes closing the TLS
			// socket close the plain one too, so only the replacing reference needs closing later.
			socket = sf.createSocket(socket, uri.getHost(), port, true);
            
			if (isInterrupted()) {
				throw new InterruptedException();
			}
		}
		
		// onConnected means the socket is ready, before any request is sent or any status is
		// known.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConnected();
			}
		});
	}
	
	//
	// Step 2 and 3: Send and receive HTTP headers to/from the server.
	//
	
	private void sendHeaders(PrintStream os) {
		String path = null;
		int port = portForUri(uri);
		if (uri.getQuery() != null) {
			path = uri.getPath() + "?" + uri.getQuery();
		} else {
			path = uri.getPath();
		}
		
		// The Host header always names the port, using the default from portForUri when the URI
		// gives none, e.g. "host:443".
		String headersStr = String.format(
				"GET %s HTTP/1.1\r\n" +
				"Host: %s:%d\r\n" +
				"X-Twilio-Client: %s\r\n" +
				"Accept: */*\r\n" +
				"\r\n",
				path, uri.getHost(), port, Constants.getClientString());
		os.print(headersStr);
	}
	
	private void receiveHeaders(BufferedReader reader)
	throws IOException, InterruptedException, HttpException {
		int statusCode = 0;
		String statusMessage = null;
		final Map<String, String> headers = new HashMap<String, String>();
		String line;
				
		// Received headers
		boolean gotInterrupt;
		do {
			gotInterrupt = isInterrupted();
			if (gotInterrupt) {
				break;
			}
			line = reader.readLine();
			if (line == null) {
				throw new IOException("Server closed socket before all headers received");
			}
			
			if (line.equals("")) {
				// End of headers
				break;
			}
			
			// The first non-empty line is the status line: for "HTTP/1.1 200 OK" the spaces fall
			// at 8 and 12, giving code 200 and message "OK". Fewer than two spaces, or a code of
			// zero or less, leave statusCode at or below zero, which throws below; a non-numeric
			// code throws from parseInt.
			if (statusCode == 0) {
				// Status line
				
				int space1 = line.indexOf(' ');
				if (space1 == -1) {
					break;
				}
				
				int space2 = line.indexOf(' ', space1 + 1);
				if (space2 == -1) {
					break;
				}
				
				statusCode = Integer.parseInt(line.substring(space1 + 1, space2));
				if (statusCode <= 0) {
					break;
				}
				
				statusMessage = line.substring(space2 + 1);
			} else {
				// Normal header
				
				// Skip name
				int colon = line.indexOf(':');
				if (colon == -1) {
					throw new IOException("Invalid header received from server");
				}
				// Spaces after the colon are skipped, so "Location:  /next" stores "/next" under
				// the lower-cased name "location", which run looks up for redirects.
				int i = colon + 1;
				while (i < line.length() && line.charAt(i) == ' ') {
					i++;
				}
				String name = line.substring(0, colon).toLowerCase();
				String value = line.substring(i);
				headers.put(name, value);
				
				if (name.equalsIgnoreCase("transfer-encoding") && value.equals("chunked")) {
					transferEncoding = LongPollConnection.TransferEncoding.CHUNKED;
				}
			}
		} while (!gotInterrupt);
		
		if (gotInterrupt) {
			throw new InterruptedException();
		}
		if (statusCode <= 0) {
			throw new IOException("Server did not provide a valid response");
		}

		// Don't notify on intermediate redirect response
		if (statusCode < 300 || statusCode >= 400) {
			// Only a 2xx marks the poll connected; other non-3xx codes are still reported to the
			// listener before the exception below.
			if (statusCode >= 200 && statusCode < 300) {
				connected = true;
			}

			// Notify that headers have been received
			
			final int fStatusCode = statusCode;
			final String fStatusMessage = statusMessage;
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onHeadersReceived(fStatusCode, fStatusMessage, headers);
				}
			});
			
		}
		
		// Every non-2xx status, redirects included, leaves through HttpException with the headers,
		// and run picks redirect, retry or stop from the code.
		if (statusCode < 200 || statusCode >= 300) {
			throw new HttpException(statusCode, statusMessage, headers);
		}
	}
	
	
	private static final Pattern hexPattern = Pattern.compile("^([a-zA-Z0-9]+)");
	
	// May return -1 on failure
	private int parseChunkSizeLine(String line) {
		if (line.length() == 0 || line.equals("")) {
			// Empty
			return -1;
		}
		
		// Takes the leading run of letters and digits, which drops any ";extension" part, and
		// reads it as hexadecimal: "1a;x=y" gives 26, and "0" gives the zero size that ends the
		// body.
		Matcher m = hexPattern.matcher(line);
		if (!m.find() || m.groupCount() < 1) {
			return -1;
		}
		
		return Integer.parseInt(m.group(0), 16);
	}
	
	//
	// Step 4: Receive and handle messages.
	//
	
	abstract boolean handleMessage(String message) throws Exception;
	
	void handleMessages(BufferedReader reader) throws Exception {
		String line;
		
		// Starts at 1024 chars, grows to the largest chunk size seen and is reused across chunks.
		char[] chunkBuf = new char[1024];
		
		while (!isInterrupted()) {
			line = reader.readLine();
			if (line == null) {
				// EOF, we're done
				break;
			}
			if (isInterrupted()) {
				break;
			}
	
			// Without chunked encoding, each non-empty line is one message and blank lines are
			// skipped.
			if (transferEncoding != LongPollConnection.TransferEncoding.CHUNKED) {
				if (line.length() > 0) {
					// Handle message
					handleMessage(line);
				}
				continue;
			}
			
			// Parse chunk size
			int chunkSize = parseChunkSizeLine(line);
			if (chunkSize == -1) {
				throw new RuntimeException("Got invalid HTTP chunk size from string " + line);
			}
			if (chunkSize == 0) {
				// Final chunk
				break;
			}
			// The size counts bytes and each char counts at least one byte, so chunkSize chars
			// always fit.
			if (chunkSize > chunkBuf.length) {
				chunkBuf = new char[chunkSize];
			}
			
			// The size counts the bytes of the UTF-8 text: read a character at a time and count
			// its bytes.
			int chunkLeft = chunkSize;
			int chunkChars = 0;
			while (chunkLeft > 0) {
				int bRead = reader.read(chunkBuf, chunkChars, 1);
				if (bRead == -1) {
					throw new RuntimeException(
						"Got HTTP chunk size of " + chunkSize +
						" bytes, but read was smaller"
					);
				}
				
				if (bRead == 1) {
					char c = chunkBuf[chunkChars++];
					// Bytes are counted per UTF-16 char: below U+0080 counts 1, below U+0800
					// counts 2, others count 3, and each surrogate half counts 2, so a pair counts
					// 4; "aé€" uses 1+2+3 = 6 bytes of the chunk.
					chunkLeft -= c < 0x80 ? 1 : (c < 0x800 || Character.isSurrogate(c)) ? 2 : 3;
				}
				if (isInterrupted()) {
					break;
				}
				
				// A zero-length read means nothing has arrived yet, so the loop pauses 100 ms
				// before trying again.
				if (bRead == 0) {
					Thread.sleep(100);
				}
			}
			final String message = new String(chunkBuf, 0, chunkChars);
			
			// The next line should either be empty or a chunk size line.
			// Our loop handles parsing chunk size lines for us,
			// so we can just read the line to ensure it's empty
			// (if the stream ends here, the loop's next read sees the end).
			String terminator = reader.readLine();
			if (isInterrupted()) {
				break;
			}
			if (terminator != null && terminator.length() != 0) {
				// The chunk was not terminated properly
				throw new RuntimeException(
					"HTTP chunk not terminated properly (got: " +
					terminator + ")"
				);
			}
			
			if (message.length() > 0) {
				// Handle message
				handleMessage(message);
			}
		}

		// An interrupt seen anywhere in the loop becomes InterruptedException, so run treats it as
		// a disconnect rather than an end of stream.
		if (isInterrupted()) {
			throw new InterruptedException();
		}
	}

	//
	// Step 5: Clean up whatever is left.
	//
	
	private void releaseNetworkResources(BufferedReader reader, PrintStream os) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
		
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		if (os != null) {
			// PrintStream doesn't throw anything :'(
			os.close();
		}
	}
	
	//
	// Step 6: Finally, we can begin running the thread.
	//  - Errors that occur during steps 1-4 are eventually funnelled through
	//    step 5 then step 6. Most, but not all, errors are treated as fatal
	//    errors and will trigger reconnects.
	//

	@Override
	public void run() {
		BufferedReader reader;
		PrintStream os;
		boolean shouldReconnect = false;
		boolean shouldDelayBeforeReconnect = false;
		Exception exception = null;
		
		// The loop repeats while exception is null, which happens after a clean end of stream with
		// no exception or after a redirect or retry, where exception is cleared.
		do {
			reader = null;
			os = null;
			shouldReconnect = false;
			shouldDelayBeforeReconnect = false;
			try {
				// Step 1: Set up and connect the TCP socket to the server.
				if (isInterrupted()) {
					throw new InterruptedException();
				}
				setUpSocket();
				
				// Step 2: Send HTTP headers to the server.
				os = new PrintStream(socket.getOutputStream(), true, "ASCII");
				sendHeaders(os);
				
				// Step 3: Receive HTTP headers from the server.
				reader = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), "UTF-8"
				));
				receiveHeaders(reader);
				connected = true;
				
				// Step 4: Receive and handle messages.
				handleMessages(reader);

			} catch (Exception e) {
				exception = e;
			} finally {
				// Step 5: Clean up whatever is left.
				releaseNetworkResources(reader, os);
				// Cleared in finally, so isConnected is false between passes whatever ended this
				// one.
				connected = false;
			}

			if (exception != null && exception instanceof HttpException) {
				// Decide what to do based on HTTP error code
				HttpException httpException = (HttpException) exception;
				int statusCode = httpException.getStatusCode();
				// Only these four codes are followed; any other 3xx falls to the fatal branch
				// below.
				if (statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307) {
					// Redirect
					String newUrl = httpException.getResponseHeaders().get("location");
					// Without a usable Location the redirect cannot be followed, and since
					// exception stays set, the loop ends.
					if (newUrl == null || newUrl.length() == 0) {
						Log.w(PUBLIC_LOG_TAG,
							"Got no or invalid 'Location' header when attempting redirect"
						);
						shouldReconnect = false;
					} else {
						// The current query is carried over when the new location has none: from
						// "/poll?t=1", a Location of "/next" becomes "/next?t=1".
						if (uri.getQuery() != null && !newUrl.contains("?")) {
                            newUrl = newUrl + "?" + uri.getQuery();
                        }
						Uri location = Uri.parse(newUrl);
						// A relative location keeps the scheme and host of the current URI
						if (location.getScheme() == null) {
							location = uri.buildUpon().encodedPath(location.getEncodedPath())
								.encodedQuery(location.getEncodedQuery()).build();
						}
						uri = location;
						// The new response sets its own encoding, so this response's chunked flag
						// must not carry over.
						transferEncoding = LongPollConnection.TransferEncoding.NONE;
						exception = null;
						shouldReconnect = true;
						shouldDelayBeforeReconnect = false;
					}
				} else if (statusCode >= 500 || statusCode < 200) {
					// Server error
					// Reconnect after a delay
					shouldReconnect = true;
					// Also taken for 1xx codes, since any non-2xx status reaches this chain; the
					// remaining 3xx and 4xx codes are fatal.
					shouldDelayBeforeReconnect = true;
				} else {
					// Client error or redirect
					// This is fatal.
					shouldReconnect = false;
				}
			} else if (exception != null && !(exception instanceof InterruptedException)) {
				// Reconnect after delay
				shouldReconnect = true;
				// Any other failure, such as an I/O error, a bad scheme or a malformed chunk, is
				// retried after a delay; an interrupt sets neither flag and so ends the loop.
				shouldDelayBeforeReconnect = true;
			}
			
			// Call back on error (before possibly reconnecting)
			if (exception != null) {
				// Forward InterruptedException as clean disconnect
				final Exception reportedException;
				if (exception instanceof InterruptedException) {
					// An interrupt means a disconnect was asked for, so the listener gets
					// onDisconnected rather than onError.
					reportedException = null;
				} else {
					reportedException = exception;
				}
				final boolean willRetry = shouldReconnect;

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (reportedException != null) {
							listener.onError(reportedException, willRetry);
						} else {
							listener.onDisconnected();
						}
					}
				});
			}
			if (shouldReconnect) {
				exception = null;
				if (shouldDelayBeforeReconnect) {
					// Wait before reconnecting, doubling the wait each time
					try {
						// Sleeps curReconnectWait ms, then doubles it until it reaches or passes
						// MAX_RECONNECT_WAIT: 1000, 2000, 4000, and so on up to 64000, then
						// 128000, where it stays.
						sleep(curReconnectWait);
					} catch (InterruptedException e) {
						// Keep the interrupt, so the loop ends instead of reconnecting
						interrupt();
					}
					if (curReconnectWait < MAX_RECONNECT_WAIT) {
						curReconnectWait *= 2;
					}
				}
			}
		} while (exception == null);
	}
	
	@Override
	boolean isConnected() {
		return connected;
	}
}

/*
 * Samples call statistics once a second on a background task while a call runs, and posts them in
 * batches as JSON to a quality-stats event gateway. startRecording stores the call details through
 * init and starts a recorder loop. Every tenth sample, the loop copies the shared list into a
 * Metric and hands it to push, which posts it on its own AsyncTask. stopRecording ends the loop
 * through the volatile started flag and task cancellation, pushes what is left, then cleanup
 * resets every field. Recording starts only after enableMetrics(true) and only when no recording
 * is already running.
 */
package com.twilio.client.impl;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.twilio.client.Device;
import com.twilio.client.impl.logging.Logger;
import com.twilio.client.impl.net.HttpHelper;
import com.twilio.client.impl.session.NativeWorkerThread;
import com.twilio.client.impl.useragent.Call;
import com.twilio.client.impl.useragent.Metric;
import com.twilio.client.impl.useragent.StatsExtended;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * executeOnExecutor needs a newer API level than the minimum, so each call to it is guarded by a
 * runtime SDK_INT check.
 */
@SuppressLint("NewApi")
public class MetricsPublisher {

	private static final String TWILIO_PROD_SDKI_EVENTGW = "https://eventgw.twilio.com/v1/ClientQualityStats";
	private static final String TWILIO_DEV_SDKI_EVENTGW = "https://eventgw.dev.twilio.com/v1/ClientQualityStats";

	/**
	 * Sleep between samples, in milliseconds.
	 */
	private static final int ONE_SECOND = 1000;
	/**
	 * Number of samples per batch, not a time: with one-second sleeps, a batch goes out about
	 * every ten seconds.
	 */
	private static final int TEN_SECOND = 10;

	private static final Logger logger = Logger
			.getLogger(MetricsPublisher.class);
	private static final String TAG = MetricsPublisher.class.getSimpleName();
	private boolean enabled = false;
	/**
	 * Volatile because the recorder loop on a pool thread polls it, while stopRecording and
	 * cleanup clear it on the caller's thread.
	 */
	private volatile boolean started = false;
	private Call call;
	private Device device;
	/**
	 * Synchronized: the recorder adds samples while push tasks copy and remove them.
	 */
	private List<StatsExtended> statsList = Collections.synchronizedList(new ArrayList<StatsExtended>());
	/**
	 * Seconds since the epoch while recording, and -1 when idle.
	 */
	private long startTime = -1;
	private boolean isIncoming;
	/**
	 * Counts samples since the last batch and wraps to 0 at TEN_SECOND.
	 */
	private int seconds = 0;
	private String callSid;
	private AsyncTask<Void, Void, Void> statsRecorder;
	private AsyncTask<Void, Void, Void> pushMetrics;

	// Package protected
	MetricsPublisher() {
		super();
	}

	public boolean isRecording() {
		return started;
	}

	/**
	 * The guards run in order (already started, disabled, null call), and each returns before any
	 * state changes. init sets started to true before the task is created, so the loop condition
	 * holds on its first check.
	 */
	public void startRecording(Call call, Device device, String callSid,
			boolean isIncoming) {

		if (started) {
			logger.d("Already publishing stats");
			return;
		}

		if (!enabled) {
			logger.d("Twilio Metrics publisher has been disabled.");
			return;
		}

		if (call == null) {
			logger.e("Call is null");
			return;
		}
		logger.v("Starting metrics publishing");

		init(call, device, callSid, isIncoming);
		statsRecorder = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Log.d("MetricsPublisher", "Start recording");
				// The worker thread lives for the whole sampling loop, and the finally block
				// destroys it on every exit: normal end, cancel, or exception.
				NativeWorkerThread workerThread = null;
				try {
					// Create worker thread.
					workerThread = new NativeWorkerThread();

					// The loop ends when stopRecording or cleanup clears started. The isCancelled
					// check catches cancel(true) between samples.
					while (started) {
						// If the thread has been cancelled exit from this
						// loop.
						if (isCancelled()) {
							logger.d("Stats recording thread has been cancelled.");
							return null;
						}

						// Each sample is a copy of the call's current stats with its own capture
						// time, so later changes to the call's stats object do not alter stored
						// samples.
						StatsExtended stats = new StatsExtended(
								MetricsPublisher.this.call.getStats());

						statsList.add(stats);
						seconds++;
						// Samples are not removed here. A push that gets HTTP 200 removes the
						// samples it sent, and cleanup removes all. If the push at 10 fails, the
						// push at 20 sends all 20 samples.
						if (seconds == TEN_SECOND) {
							// If every earlier push succeeded, this copy holds the last 10
							// samples. The recorder keeps appending to statsList while the push
							// runs, and the copy stays fixed.
							List<StatsExtended> samples = new ArrayList<StatsExtended>(statsList);
							Metric metric = new Metric(samples,
									MetricsPublisher.this.device,
									MetricsPublisher.this.callSid,
									MetricsPublisher.this.isIncoming,
									MetricsPublisher.this.startTime);
							push(metric, samples);
							seconds = 0;
						}
						// cancel(true) interrupts this sleep, which leaves the loop through the
						// InterruptedException handler.
						Thread.sleep(ONE_SECOND);
					}
				} catch (InterruptedException e) {
					// Stats recording has been interrupted.
					logger.d(e.toString());
				} catch (Exception e) {
					// Any other failure, such as getStats throwing, ends sampling for this call
					// and is only logged.
					logger.e(e.toString());
				} finally {
					// Destroy worker thread.
					if (workerThread != null) {
						workerThread.destroy();
						workerThread = null;
					}
				}
				return null;
			}

		};
		// On newer platforms plain execute() runs tasks one after another, so this never-ending
		// recorder would block every push task queued behind it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			statsRecorder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			statsRecorder.execute();
		}
	}

	/**
	 * started is cleared before cancel so the loop stops at its next check even if the interrupt
	 * arrives outside the sleep.
	 */
	public void stopRecording() {

		if (!started) {
			logger.d("Already stopped publishing");
			return;
		}

		if (!enabled) {
			logger.d("Twilio Metrics Publisher is not enabled.");
			return;
		}

		logger.d("Stopped publishing");
		started = false;
		statsRecorder.cancel(true);

		// Lets push what we got; the clean up below does not cancel this last push.
		if (statsList.size() > 0) {
			List<StatsExtended> samples = new ArrayList<StatsExtended>(statsList);
			Metric metric = new Metric(samples, device, callSid, isIncoming,
					startTime);
			push(metric, samples);
			pushMetrics = null;
		}
		// Clean up
		cleanup();
	}

	/**
	 * Defaults to false, so startRecording does nothing until this is called with true.
	 */
	public void enableMetrics(boolean value) {
		this.enabled = value;
	}

	public boolean isEnabled() {
		return enabled;
	}

	private void init(Call call, Device device, String callSid,
			boolean isIncoming) {
		logger.v("Initializing Metrics Publisher");
		this.started = true;
		this.call = call;
		this.device = device;
		this.isIncoming = isIncoming;
		// Milliseconds are turned into whole seconds, e.g. 12345 ms becomes 12.
		this.startTime = System.currentTimeMillis() / 1000;
		this.callSid = callSid;
	}

	/**
	 * Clearing statsList drops any unsent samples. A push still in flight then finds nothing of
	 * its own left to remove. Cancelling the recorder again has no further effect once it is
	 * already cancelled.
	 */
	private void cleanup() {
		this.started = false;
		this.call = null;
		this.device = null;
		this.statsList.clear();
		this.startTime = -1;
		this.isIncoming = false;
		this.seconds = 0;
		this.callSid = null;
		this.statsRecorder.cancel(true);
		this.statsRecorder = null;

		// Nothing may have been pushed yet
		if (this.pushMetrics != null) {
			this.pushMetrics.cancel(true);
			this.pushMetrics = null;
		}

	}

	/**
	 * metrics holds samples, a copy of statsList. The device is the one of this push, even if
	 * cleanup runs meanwhile. Each call replaces pushMetrics, so cleanup can cancel only the latest
	 * push.
	 */
	private void push(final Metric metrics, final List<StatsExtended> samples) {
		final Device device = this.device;
		logger.d("Pushing metrics");
		logger.d(metrics.toJson().toString());
		pushMetrics = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// A cancelled or device-less push sends nothing, and its samples stay in statsList
				// for the next batch.
				if (device == null || isCancelled()) {
					return null;
				}
				// Newer platforms post with HttpURLConnection; older ones fall back to the Apache
				// HttpClient branch below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					HttpURLConnection urlConnection = null;
					try {
						URL url = new URL(TWILIO_PROD_SDKI_EVENTGW);
						urlConnection = (HttpURLConnection) url
								.openConnection();
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);
						urlConnection.setRequestProperty("Content-Type",
								"application/json");
						urlConnection.setRequestProperty("Accept",
								"application/json");
						// The device's capability token goes in a header with every post.
						urlConnection.setRequestProperty("X-Twilio-Token",
								device.getCapabilityToken());
						urlConnection.setRequestMethod("POST");
						OutputStreamWriter wr = new OutputStreamWriter(
								urlConnection.getOutputStream());
						wr.write(metrics.toJson().toString());
						wr.close();

						// Reading the response code completes the request and waits for the
						// server's reply.
						int result = urlConnection.getResponseCode();
						String responseMessage = urlConnection
								.getResponseMessage();

						// Only 200 removes the samples sent. Other codes and exceptions leave
						// them to be resent in the next batch.
						if (result == HttpURLConnection.HTTP_OK) {
							// Only the samples in this batch are removed. Samples the recorder
							// added during the request stay queued.
							statsList.removeAll(samples);
							logger.d("Response: " + result + " - "
									+ responseMessage);
						} else {
							logger.d("Response: " + result + " - "
									+ responseMessage);
						}
					} catch (Exception e) {
						logger.e(e.toString());
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				} else {

					HttpClient httpClient = HttpHelper.getDefaultHttpClient();
					HttpPost request = new HttpPost(TWILIO_PROD_SDKI_EVENTGW);
					request.addHeader("Content-Type", "application/json");
					request.addHeader("X-Twilio-Token",
							device.getCapabilityToken());

					try {
						request.setEntity(new StringEntity(metrics.toJson()
								.toString()));

						HttpResponse response = httpClient.execute(request);
						ResponseHandler<String> handler = new BasicResponseHandler();
						// BasicResponseHandler throws for statuses of 300 and above, so those land
						// in the catch block. The else branch sees only other 2xx codes.
						String responseMessage = handler
								.handleResponse(response);
						if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
							statsList.removeAll(samples);
							logger.d("Response: "
									+ response.getStatusLine().getStatusCode()
									+ " - " + responseMessage);
						} else {
							logger.d("Response: "
									+ response.getStatusLine().getStatusCode()
									+ " - " + responseMessage);
						}

					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
				}
				return null;
			}
		};

		// Runs in parallel for the same reason as the recorder, so a push is never queued behind
		// the running recorder loop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			pushMetrics.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			pushMetrics.execute();
		}
	}
}

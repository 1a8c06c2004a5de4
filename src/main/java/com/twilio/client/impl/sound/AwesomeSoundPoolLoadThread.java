/*
 * Drains the pool's shared load queue, taking each request under the queue's lock and exiting when
 * the queue is empty or the thread is interrupted. For each request it opens the raw resource,
 * parses and checks it as a WAV file, stores the data in the request's Sound, and marks that Sound
 * READY or FAILED, telling the listener either way.
 */
package com.twilio.client.impl.sound;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

class AwesomeSoundPoolLoadThread extends Thread {
	private static final String PUBLIC_LOG_TAG = "Twilio";
	private final Queue<AwesomeSoundPool.LoadRequest> loadQueue;
	private final AwesomeSoundPool.Listener listener;
	
	AwesomeSoundPoolLoadThread(Queue<AwesomeSoundPool.LoadRequest> loadQueue, AwesomeSoundPool.Listener listener) {
		this.loadQueue = loadQueue;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		while (!isInterrupted()) {
			AwesomeSoundPool.LoadRequest req = null;
			synchronized (loadQueue) {
				req = loadQueue.poll();
			}
			if (req == null) {
				return;
			}
			InputStream is = null;
			try {
				AssetFileDescriptor afd = null;
				// resId 0 (an unresolved name) leaves afd null, which leads to the failure path.
				if (req.resId != 0) {
					afd = req.resources.openRawResourceFd(req.resId);
				}
				if (afd == null || afd.getLength() <= 0) {
					throw new Exception("AssetFileDescriptor null or length <= 0");
				}
				is = afd.createInputStream();
				WaveFile waveFile = new WaveFile(is);
				waveFile.validateHeaders();
				// samples is set before state turns READY; play tests samples, not READY.
				req.sound.samples = waveFile.getData();
				req.sound.state = AwesomeSoundPool.Sound.State.READY;
				if (listener != null) listener.onLoadComplete(req.sound.soundId);
			} catch (Exception e) {
				Log.w(PUBLIC_LOG_TAG, "Failed to load sound with ID " + req.resId + ": " + e.getLocalizedMessage());
				// A FAILED sound makes play return INVALID_STREAM_ID.
				req.sound.state = AwesomeSoundPool.Sound.State.FAILED;
				if (listener != null) listener.onLoadFailed(req.sound.soundId);
			} finally {
				try {
					// Runs on success and failure alike; a close error is ignored.
					if (is != null) is.close();
				} catch (IOException e) {
				}
			}
		}
	}
}

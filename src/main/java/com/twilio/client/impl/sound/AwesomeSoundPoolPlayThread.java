/*
 * Single playback loop for the pool. Under the streams lock it waits while the map is empty, then
 * advances each PLAYING stream by up to one buffer. Only the first such stream's bytes go into the
 * buffer, with the rest zero-filled. It writes each buffer to a streaming AudioTrack, calling play
 * and registering periodic notifications on the first write. The notification callback removes
 * FINISHED streams whose last frame has passed the playback head, stops the track when none
 * remain, and then reports onPlayComplete.
 */
package com.twilio.client.impl.sound;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AwesomeSoundPoolPlayThread extends Thread implements AudioTrack.OnPlaybackPositionUpdateListener {
	private static final String PUBLIC_LOG_TAG = "Twilio";
	/**
	 * With 2 bytes per sample and 2 channels, a frame is 4 bytes.
	 */
	private static final int PLAY_BUF_SAMPRATE = 44100;
	private static final int PLAY_BUF_BYTESPERSAMP = 2;
	private static final int PLAY_BUF_CHANNELS = 2;
	private static final short SILENCE = 0;
	
	private final Map<Integer, AwesomeSoundPool.Stream> streams;
	private final int maxStreams;
	private final int streamType;
	private final AwesomeSoundPool.Listener listener;
	
	/**
	 * Volatile because the position callback reads it while run may set it to null.
	 */
	private volatile AudioTrack audioTrack;
	/**
	 * Reset by the callback when no streams remain, so the next write calls play and registers the
	 * listener again.
	 */
	private boolean playing;
	
	
	AwesomeSoundPoolPlayThread(int maxStreams, int streamType, Map<Integer, AwesomeSoundPool.Stream> streams, AwesomeSoundPool.Listener listener) {
		this.maxStreams = maxStreams;
		this.streamType = streamType;
		this.streams = streams;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		// The work buffer has exactly this minimum size, so each write is one minimum buffer.
		int bufferSizeInBytes = AudioTrack.getMinBufferSize(PLAY_BUF_SAMPRATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		if (bufferSizeInBytes == AudioTrack.ERROR ||
				bufferSizeInBytes == AudioTrack.ERROR_BAD_VALUE) {
			Log.e(PUBLIC_LOG_TAG, "Failed to find AudioTrack buffer size; sounds disabled");
			return;
		}
		audioTrack = new AudioTrack(streamType, PLAY_BUF_SAMPRATE,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSizeInBytes, AudioTrack.MODE_STREAM);
		byte[] sampleBuf = new byte[bufferSizeInBytes];
		while(!isInterrupted()) {
			int soundsMixed = 0;
			synchronized (streams) {
				if (streams.size() == 0) {
					try {
						// The wait releases the lock until play calls notifyAll. If the map is
						// still empty on wake, nothing is copied and the loop comes round again.
						streams.wait();
					} catch (InterruptedException e) {
						// Restore the flag so the check below ends the thread
						interrupt();
					}
				}
				if (isInterrupted()) {
					break;
				}
				for (AwesomeSoundPool.Stream stream: streams.values()) {
					if (stream.state == AwesomeSoundPool.Stream.State.PLAYING && stream.sound != null && stream.sound.samples != null) {
						// For example, a 10000-byte sound with a 4096-byte buffer copies 4096, 4096,
						// then 1808.
						int bytesToCopy = stream.sound.samples.length - stream.curSample;
						if (bytesToCopy > bufferSizeInBytes) {
							bytesToCopy = bufferSizeInBytes;
						}
						// Set when the final pass begins: for a 10000-byte sound that is 2500
						// frames, so a head at 8000 gives 10500.
						if (stream.curSample == 0 && stream.loopsLeft == 0 && stream.finishedPosition == -1) {
							stream.finishedPosition = audioTrack.getPlaybackHeadPosition() + stream.sound.samples.length / PLAY_BUF_BYTESPERSAMP / PLAY_BUF_CHANNELS;
						}
						if (soundsMixed == 0) {
							System.arraycopy(stream.sound.samples, stream.curSample, sampleBuf, 0, bytesToCopy);
							// For example, 1808 copied bytes leave bytes 1808 to 4095 zeroed.
							for (int i = bytesToCopy; i < bufferSizeInBytes; i++) {
								sampleBuf[i] = SILENCE;
							}
						}
						
						stream.curSample += bytesToCopy;
						if (stream.curSample == stream.sound.samples.length) {
							// With -1 the stream never finishes. Otherwise it finishes when the
							// decrement drops below 0.
							if (stream.loopsLeft != -1 && --stream.loopsLeft < 0) {
								stream.state = AwesomeSoundPool.Stream.State.FINISHED;
							} else {
								stream.curSample = 0;
							}
						}
						// Only the first playing stream is copied into the buffer; the others just advance
						soundsMixed += 1;
					}
				}
			}
			if (soundsMixed > 0) {
				// The whole buffer is written, silence tail included, so stream-mode blocking
				// paces this loop.
				audioTrack.write(sampleBuf, 0, sampleBuf.length);
				if (!playing) {
					audioTrack.setPlaybackPositionUpdateListener(this);
					// For example, a 4096-byte buffer gives a notification every 1024 frames.
					int notificationPeriodInFrames = bufferSizeInBytes / PLAY_BUF_BYTESPERSAMP / PLAY_BUF_CHANNELS;
					audioTrack.setPositionNotificationPeriod(notificationPeriodInFrames);
					audioTrack.play();
					playing = true;
				}
			}
		}
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
		// Not implemented
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
		// Read once into a local, so the check and the later calls use the same reference.
		AudioTrack audioTrack = this.audioTrack;
		// The track is gone once run has ended and released it.
		if (audioTrack == null) {
			return;
		}
		List<Integer> finishedStreamIds = new ArrayList<Integer>(streams.size());
		int streamsLeft = 0;
		int headPosition = audioTrack.getPlaybackHeadPosition();
		synchronized(streams) {
			for (Map.Entry<Integer, AwesomeSoundPool.Stream> entry : streams.entrySet()) {
				AwesomeSoundPool.Stream stream = entry.getValue();
				switch (stream.state) {
				case FINISHED:
					// The head has reached the stream's last frame, so it is safe to drop.
					if (stream.finishedPosition <= headPosition) {
						finishedStreamIds.add(stream.streamId);
					} else {
						// Last samples not played yet, keep playback going
						streamsLeft += 1;
					}
					break;
				case PLAYING:
					streamsLeft += 1;
					break;
				}
			}
			
			// Removal happens after the iteration, because removing during entrySet iteration
			// would throw ConcurrentModificationException.
			for (int streamId: finishedStreamIds) {
				streams.remove(streamId);
			}
			
			// PAUSED streams are not counted, so pausing every stream also stops the track.
			if (streamsLeft == 0) {
				audioTrack.stop();
				playing = false;
			}
		}
		// The listener is called outside the lock, so a callback that calls play or stop does not
		// run while the streams monitor is held here.
		if (listener != null) {
			for (int streamId: finishedStreamIds) {
				listener.onPlayComplete(streamId);
			}
		}
	}
	
	@Override
	protected void finalize() {
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}
}

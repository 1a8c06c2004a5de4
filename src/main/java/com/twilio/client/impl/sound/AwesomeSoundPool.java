/*
 * Loads WAV resources and plays them through one AudioTrack via two kinds of worker thread. load
 * assigns a sound id, registers an UNLOADED Sound in the sounds map, queues a LoadRequest, and
 * starts a load thread that decodes the WAV into the Sound's samples. play creates a Stream with a
 * fresh id in the streams map, starts a play thread if none is alive, and notifies the streams
 * monitor to wake a thread that is waiting on an empty map. Each collection is guarded by its own
 * monitor, while the id counters and thread fields are guarded by this.
 */
package com.twilio.client.impl.sound;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioTrack;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class AwesomeSoundPool {
	/**
	 * Both id counters skip 0, so 0 is never a real id and can signal failure.
	 */
	public static final int INVALID_STREAM_ID = 0;
	/**
	 * Load callbacks run on a load thread; onPlayComplete runs from the AudioTrack
	 * periodic-position callback.
	 */
	public interface Listener {
		public void onLoadComplete(int soundId);
		public void onPlayComplete(int streamId);
		public void onLoadFailed(int soundId);
	}
	
	static class Sound {
		enum State {
			UNLOADED,
			READY,
			FAILED
		}
		/**
		 * A load thread moves this to READY or FAILED.
		 */
		State state = State.UNLOADED;
		final int soundId;
		/**
		 * Filled with the WAV data bytes, which the play thread writes as 16-bit stereo at 44100
		 * Hz.
		 */
		byte[] samples;
		
		Sound(int soundId) {
			this.soundId = soundId;
		}
	}
	
	static class Stream {
		enum State {
			PLAYING,
			PAUSED,
			FINISHED
		}
		State state = State.PLAYING;
		final int streamId;
		final Sound sound;
		/**
		 * This is a byte offset into samples, not a frame index.
		 */
		int curSample;
		/**
		 * -1 loops forever; otherwise it counts the remaining repeats, so loop 0 plays once and
		 * loop 1 plays twice.
		 */
		int loopsLeft;
		/**
		 * Stays -1 until the last pass starts; then holds the playback head frame by which that
		 * pass has been heard.
		 */
		int finishedPosition;
		
		Stream(int streamId, Sound s, int loop) {
			this.streamId = streamId;
			sound = s;
			loopsLeft = loop;
			finishedPosition = -1;
		}
	}
	
	static class LoadRequest {
		final Sound sound;
		final Resources resources;
		final int resId;
		
		LoadRequest(Sound s, Resources res, int resId) {
			this.sound = s;
			this.resources = res;
			this.resId = resId;
		}
	}
	
	private final Map<Integer, Sound> sounds = new HashMap<Integer, Sound>();
	private final Map<Integer, Stream> streams = new HashMap<Integer, Stream>();
	
	private final Queue<LoadRequest> loadQueue = new LinkedList<LoadRequest>();
	
	private Thread loadThread;
	private Thread playThread;
	private AudioTrack audioTrack;
	private int lastSoundId;
	private int lastStreamId;
	private final int maxStreams;
	private final int streamType;
	private final Listener listener;

	
    public AwesomeSoundPool(int maxStreams, int streamType, Listener listener)
    {
    	this.maxStreams = maxStreams;
    	this.streamType = streamType;
    	this.listener = listener;
    }
	
	/**
	 * The Sound is registered in UNLOADED state before its request is queued, so play on the
	 * returned id yields INVALID_STREAM_ID until the load succeeds.
	 */
	private int loadByResId(Resources res, int resId) {
		int soundId;
		synchronized(this) {
			soundId = ++lastSoundId;
			// After an overflow the counter passes through 0; incrementing again skips it, so -1
			// is followed by 1.
			if (soundId == INVALID_STREAM_ID) {
				soundId = ++lastSoundId;
			}
		}
		
		Sound s = new Sound(soundId);
		LoadRequest req = new LoadRequest(s, res, resId);
		synchronized(sounds) {
			sounds.put(soundId, s);
		}
		synchronized (loadQueue) {
			loadQueue.offer(req);
		}
		return soundId;
	}
	
	public int load(Context context, String resName) {
		// getIdentifier returns 0 for an unknown name; the load thread then reports onLoadFailed
		// for the returned id.
		int resId = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
		return load(context, resId);
	}
	
	public int load(Context context, int resId) {
		int soundId = loadByResId(context.getResources(), resId);
		
		synchronized (this) {
			// A load thread exits once the queue is empty. One that is already exiting would leave
			// this request behind, so each load starts a thread to drain the queue.
			if (soundId != INVALID_STREAM_ID) {
				loadThread = new AwesomeSoundPoolLoadThread(loadQueue, listener);
				loadThread.start();
			}
		}
		
		return soundId;
	}
	
	/**
	 * A Stream already playing keeps its own Sound reference and goes on playing after the unload.
	 * A load in progress still fills a Sound that is no longer in the map.
	 */
	public void unload(int soundId) {
		synchronized (loadQueue) {
			for (LoadRequest req: loadQueue) {
				if (req.sound.soundId == soundId) {
					// The loop breaks right after the removal, so the iterator is never advanced
					// after the change.
					loadQueue.remove(req);
					break;
				}
			}
		}
		
		synchronized(sounds) {
			sounds.remove(soundId);
		}
	}
	
	public int play(int soundId, int loop) {
		Sound sound;
		synchronized (sounds) {
			sound = sounds.get(soundId);
		}
		
		// A null samples array covers the UNLOADED state, so only READY sounds play.
		if (sound == null || sound.samples == null || sound.state == Sound.State.FAILED) {
			return INVALID_STREAM_ID;
		}
		
		int streamId;
		synchronized(this) {
			streamId = ++lastStreamId;
			if (streamId == INVALID_STREAM_ID) {
				streamId = ++lastStreamId;
			}
		}
		
		Stream stream = new Stream(streamId, sound, loop);
		synchronized (streams) {
			streams.put(streamId, stream);
		}
		
		synchronized (this) {
			// A play thread ends only when interrupted or when no buffer size is found; after
			// that, the next play starts a new one.
			if (streamId != INVALID_STREAM_ID && (playThread == null || !playThread.isAlive())) {
				playThread = new AwesomeSoundPoolPlayThread(maxStreams, streamType, streams, listener);
				playThread.start();
			}
		}
		// Wakes a play thread blocked in streams.wait() because the map was empty.
		synchronized (streams) {
			streams.notifyAll();
		}
		return streamId;
	}
	
	public void pause(int streamId) {
		Stream stream;
		synchronized (streams) {
			stream = streams.get(streamId);
		}
		
		if (stream != null) {
			// The play thread skips streams that are not PLAYING, so curSample stays where it was
			// until resume.
			stream.state = Stream.State.PAUSED;
		}
	}
	
	public void resume(int streamId) {
		Stream stream;
		synchronized(streams) {
			stream = streams.get(streamId);
		}
		
		if (stream != null) {
			stream.state = Stream.State.PLAYING;
		}
	}
	
	public void stop(int streamId) {
		synchronized(streams) {
			// Removal ends playback at the next pass; no onPlayComplete follows, because only
			// streams still in the map are reported.
			streams.remove(streamId);
		}
	}
	
	/**
	 * Interrupts the play thread and then the load thread, waiting up to three seconds for each,
	 * and clears all collections. The id counters are not reset, so ids used before the release
	 * are not reused.
	 */
	public void release() {
		if (playThread != null && playThread.isAlive()) {
			playThread.interrupt();
			try {
				playThread.join(3000);
			} catch (InterruptedException e) {
			}
			playThread = null;
		}
		
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.interrupt();
			try {
				loadThread.join(3000);
			} catch (InterruptedException e) {
			}
			loadThread = null;
		}
		
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
		
		streams.clear();
		sounds.clear();
		loadQueue.clear();
	}
	
	@Override
	protected void finalize() {
		release();
	}
}

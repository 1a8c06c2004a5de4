package com.twilio.client.impl;

import android.content.Context;
import android.media.AudioManager;

import com.twilio.client.impl.logging.Logger;
import com.twilio.client.impl.sound.AwesomeSoundPool;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Process-wide singleton. queueSound plays items one at a time in order, while playSound bypasses
 * the queue and plays at once.
 */
public class MediaManager implements AwesomeSoundPool.Listener {
    private static final Logger logger = Logger.getLogger(MediaManager.class);

    private static  final int DEFAULT_MAX_STREAMS = 8;
    private static MediaManager sInstance;
    public static final int INVALID_PLAYBACK_ID = 0;

    public static MediaManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("MediaManager has not been created yet");
        }
        return sInstance;
    }

    public static MediaManager initialize(Context context) {
        // Can be initialized only once. destroy must run before initialize can succeed again.
        if (sInstance != null) {
            throw new IllegalStateException("MediaManager has already been initalized");
        }
        sInstance = new MediaManager(context);
        return sInstance;
    }

    public static void destroy() {
        // Drops the instance; its resources are released once it is garbage collected.
        sInstance = null;
    }

    public enum StockSound {
        DISCONNECT("disconnect"),
        INCOMING("incoming"),
        OUTGOING("outgoing");

        private final String resName;
        /**
         * The id and the availability are stored on the shared enum constants, so a new
         * MediaManager overwrites them. A sound stays unavailable until onLoadComplete reports it.
         */
        private int soundId;
        private boolean available = false;

        StockSound(String resName) {
            this.resName = resName;
        }

        public String getResName() {
            return resName;
        }

        public int getSoundId() {
            return soundId;
        }

        public void setSoundId(int soundId) {
            this.soundId = soundId;
        }

        public boolean isAvailable() {
            return available;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }
    }

    public interface SoundPlaybackListener {
        public void onCompletion();
    }

    private static class PlaybackItem {
        // A unique id to refer to the queued playback
        final int playbackId;
        // The stream that is actually playing the sound
        int streamId;
        final StockSound sound;
        final int loop;
        final SoundPlaybackListener listener;

        PlaybackItem(int playbackId, int streamId,
                     StockSound sound, int loop,
                     SoundPlaybackListener listener) {
            this.playbackId = playbackId;
            this.streamId = streamId;
            this.sound = sound;
            this.loop = loop;
            this.listener = listener;
        }
    }

    private AwesomeSoundPool soundPool;
    private final Context context;
    // Sounds passed to queueSound() wait here and are played serially.
    private final Queue<PlaybackItem> playQueue = new LinkedList<PlaybackItem>();
    // This contains the mapping of the audio track that is actually playing on
    // a channel
    private final Map<Integer, PlaybackItem> soundsInFlight = new HashMap<Integer, PlaybackItem>();
    // The last playback id handed out
    private int lastPlaybackId = INVALID_PLAYBACK_ID;
    // The queued item currently playing; while it is set, further queued items wait
    private PlaybackItem lastRunningQueuedItem;

    private MediaManager(Context context) {
        this.context = context;
        loadAssets();
    }

    /**
     * A load can complete before its id is stored, so onLoadComplete waits for this lock.
     */
    private synchronized void loadAssets() {
        soundPool = new AwesomeSoundPool(DEFAULT_MAX_STREAMS, AudioManager.STREAM_NOTIFICATION, this);
        for (StockSound sound : StockSound.values()) {
            logger.d("loading sound " + sound);
            sound.setSoundId(soundPool.load(context, sound.getResName()));
        }
    }

    /**
     * Play the sound asap. No queuing is performed.
     * To stop the sound, {@link #cancel(int)} it with the playback id.
     *
     * @param sound          The sound to play.
     * @param loop           The number of times to loop the sound.
     *                       If loop == -1, the loop will be repeated until it is stopped.
     * @return the playback id
     */
    public synchronized int playSound(StockSound sound, int loop) {
         return this.playSound(sound, loop, null);
    }

    /**
     * Play the sound asap. No queuing is performed.
     * To stop the sound, {@link #cancel(int)} it with the playback id.
     *
     * @param sound          The sound to play.
     * @param loop           The number of times to loop the sound.
     *                       If loop == -1, the loop will be repeated until it is stopped.
     * @param listener       A listener to be notified of playback completion.
     * @return the playback id
     */
    public synchronized int playSound(StockSound sound, int loop, SoundPlaybackListener listener) {
        // Ids start at 1. After overflowing past Integer.MAX_VALUE they run through negative
        // values, and 0 is skipped, landing on 1.
        int playbackId = ++lastPlaybackId;
        // INVALID_PLAYBACK_ID is defined as 0, so we have to check for it after the increment
        if (playbackId == INVALID_PLAYBACK_ID) {
            playbackId = ++lastPlaybackId;
        }
        PlaybackItem item = new PlaybackItem(playbackId, AwesomeSoundPool.INVALID_STREAM_ID, sound, loop, listener);
        // Registered before play returns, so streamId stays 0 until this assignment.
        soundsInFlight.put(playbackId, item);
        // Store the active stream so we can determine when the sound completes
        item.streamId = soundPool.play(sound.getSoundId(), loop);

        return playbackId;
    }

    /**
     * Queue the sound to play. Any previously queued sounds will be played prior to this one.
     * To stop the sound, call {@link #cancel(int)} with the playback id.
     *
     * @param sound          The sound to play.
     * @param loop           The number of times to loop the sound.
     *                       If loop == -1, the loop will be repeated until it is stopped.
     * @return the playback id
     */
    public synchronized int queueSound(StockSound sound, int loop) {
        return this.queueSound(sound, loop, null);
    }

    /**
     * Queue the sound to play. Any previously queued sounds will be played prior to this one.
     * To stop the sound, call {@link #cancel(int)} with the playback id.
     *
     * @param sound          The sound to play.
     * @param loop           The number of times to loop the sound.
     *                       If loop == -1, the loop will be repeated until it is stopped.
     * @param listener       A listener to be notified of playback completion.
     * @return the playback id
     */
    public synchronized int queueSound(StockSound sound, int loop, SoundPlaybackListener listener) {
        int playbackId = ++lastPlaybackId;
        // INVALID_PLAYBACK_ID is defined as 0, so we have to check for it after the increment
        if (playbackId == INVALID_PLAYBACK_ID) {
            playbackId = ++lastPlaybackId;
        }
        PlaybackItem item = new PlaybackItem(playbackId, AwesomeSoundPool.INVALID_STREAM_ID, sound, loop, listener);
        // A null lastRunningQueuedItem means the queue is idle.
        if (lastRunningQueuedItem == null) {
            // start right now
            lastRunningQueuedItem = item;
            soundsInFlight.put(item.playbackId, item);
            item.streamId = soundPool.play(item.sound.getSoundId(), item.loop);
            logger.d("playing sound " + sound + " as id " + playbackId);
            // a stream id of 0 means the sound did not start, so treat it as complete
            if (item.streamId == AwesomeSoundPool.INVALID_STREAM_ID) {
                // Runs the normal completion path, which notifies the listener and starts the next
                // queued item.
                onPlayComplete(item.streamId);
            }
        } else {
            // we are already playing something
            playQueue.offer(item);
            logger.d("queued sound " + sound + " as id " + playbackId);
        }

        return playbackId;
    }

    /**
     * Cancel the playback of the sound.
     *
     * @param playbackId  The id of the playback to cancel.
     */
    public synchronized void cancel(int playbackId) {
        PlaybackItem item = soundsInFlight.get(playbackId);
        if (item != null) {    // it is playing
            // Stopping goes through handleComplete without calling the listener, so a cancelled
            // sound never reports completion.
            soundPool.stop(item.streamId);
            // try to start something new asap
            handleComplete(item);
        }
        // Search the queue and remove it
        for (PlaybackItem queuedItem : playQueue) {
            if (queuedItem.playbackId == playbackId) {
                playQueue.remove(queuedItem);
                // Stopping right after the remove keeps the for-each loop from touching the
                // modified queue.
                break;
            }
        }
    }

    /**
     * Clean up the resources used by the MediaManager.
     */
    public void release() {
        // Calling release a second time does nothing.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * Make sure to release resources if the user forgets to do so.<br/>
     * However, relying on {@link #finalize()} is bad practice and can lead to stability and performance issues.
     */
    @Override
    protected void finalize() {
        release();
    }

    /**
     * Only the current queued item advances the queue. Items from playSound are just removed from
     * soundsInFlight.
     */
    private void handleComplete(PlaybackItem justFinishedItem) {
        soundsInFlight.remove(justFinishedItem.playbackId);
        // Check to see if we ended because of playback completion, or a call to cancel()
        if (justFinishedItem == lastRunningQueuedItem) {
            // Prime up the next sound! Use null to signal that nothing is playing.
            lastRunningQueuedItem = playQueue.poll();
            if (lastRunningQueuedItem != null) {
                soundsInFlight.put(lastRunningQueuedItem.playbackId, lastRunningQueuedItem);
                // Start playing the next queued item if its sound is available.
                if (lastRunningQueuedItem.sound.isAvailable()) {
                    lastRunningQueuedItem.streamId = soundPool.play(
                            lastRunningQueuedItem.sound.getSoundId(),
                            lastRunningQueuedItem.loop);
                }
                // If it did not start then notify our listener that we are done.
                if (lastRunningQueuedItem.streamId == AwesomeSoundPool.INVALID_STREAM_ID) {
                    if (lastRunningQueuedItem.listener != null) {
                        lastRunningQueuedItem.listener.onCompletion();
                    }
                    // Recurses once for each consecutive skipped item in the queue.
                    handleComplete(lastRunningQueuedItem);
                }
            }
        }
    }

    @Override
    public synchronized void onLoadComplete(int soundId) {
        // Mark the matching sound as available
        for (StockSound sound : StockSound.values()) {
            // Only the first sound with a matching id is updated.
            if(sound.getSoundId() == soundId) {
                sound.setAvailable(true);
                break;
            }
        }
    }

    @Override
    public synchronized void onLoadFailed(int soundId) {
        for (StockSound sound : StockSound.values()) {
            if(sound.getSoundId() == soundId){
                sound.setAvailable(false);
                break;
            }
        }
    }

    @Override
    public void onPlayComplete(int streamId) {
        logger.d("play complete for stream " + streamId);
        // The first in-flight item with this stream id is completed. The break is required because
        // handleComplete changes soundsInFlight during this loop.
        for(Map.Entry<Integer,PlaybackItem> entry : soundsInFlight.entrySet()) {
            PlaybackItem item = entry.getValue();
            if (item.streamId == streamId) {
                if (item.listener != null) {
                    item.listener.onCompletion();
                }
                handleComplete(item);
                break;
            }
        }
    }
}

/*
 * Holds a player's listeners, one slot per event kind, and forwards each event to its slot only
 * when one is set, so an event with no listener is dropped without error. Each instance takes a
 * process-wide sequence number that tags its log lines. Shown subtitles live in an array that is
 * replaced on every change: notifySubtitle appends to it, and findSubtitleIndex scans a snapshot
 * from newest to oldest for an item whose time has run out. release empties every slot and the
 * subtitle list, after which the notify methods reach no one.
 */
package com.huawei.playerinterface;

import com.huawei.PEPlayerInterface.PEBWSwitchInfo;
import com.huawei.PEPlayerInterface.PEHttpDownInfo;
import com.huawei.PEPlayerInterface.PESegDownInfo;
import com.huawei.PEPlayerInterface.PESubtitle;
import com.huawei.cloudplayer.sdk.HCPSubtitle;
import com.huawei.player.dmpbase.CallerLogger;
import com.huawei.playerinterface.config.PlayerAttribute;

import java.util.Arrays;

/**
 * A player's listeners, one of each kind, and the subtitles it has shown. The notify methods run on
 * the player's looper thread, except subtitle hiding, which runs on its tick.
 */
public abstract class PlayerBase {
    /**
     * Counter shared by all players; only nextInstanceId touches it, under the class lock.
     */
    private static int instanceCount = 0;

    /**
     * Fixed during construction and used to tag log messages such as the one in notifyPrevious.
     */
    protected final int playerInstanceId = nextInstanceId();

    /**
     * Every subtitle shown in this session, by id; checkSubtitle hides each once it is over.
     */
    protected volatile SubtitleItem[] subtitles = new SubtitleItem[0];

    /**
     * Protected, unlike the other slots, so subclasses can read it directly.
     */
    protected OnUpdateSubtitleListener subtitleListener = null;
    private OnPreparingListener preparingListener = null;
    private OnPreparedListener preparedListener = null;
    private OnCompletionListener completionListener = null;
    private OnBufferingUpdateListener bufferingUpdateListener = null;
    private OnSeekListener seekListener = null;
    private OnVideoSizeChangedListener videoSizeChangedListener = null;
    private OnInfoListener infoListener = null;
    private OnErrorListener errorListener = null;

    /**
     * Static synchronized, so two players built at the same time still get distinct ids; the
     * pre-increment makes the first id 1.
     */
    private static synchronized int nextInstanceId() {
        return ++instanceCount;
    }

    public interface OnPreparingListener {
        void onPreparing(PlayerBase p);
    }

    public interface OnPreparedListener {
        void onPrepared(PlayerBase p);

        /**
         * The same listener also hears that playback started, through notifyStartPlaying.
         */
        void onStartPlaying(PlayerBase p);
    }

    public interface OnCompletionListener {
        void onCompletion(PlayerBase p);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(PlayerBase p, int percent);
    }

    public interface OnSeekListener {
        void onSeekStart(PlayerBase p);

        void onSeekComplete(PlayerBase p);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PlayerBase p, int width, int height);
    }

    public interface OnInfoListener {
        /**
         * notifyInfo discards this boolean, as notifyError and notifySubtitle discard the results
         * of onError and onUpdateSubtitle.
         */
        boolean onInfo(PlayerBase p, int info, int extra, Object obj);
    }

    public interface OnErrorListener {
        boolean onError(PlayerBase p, int errorType, int errorCode, Object obj);
    }

    public interface OnUpdateSubtitleListener {
        boolean onUpdateSubtitle(PlayerBase p, int id, HCPSubtitle subtitle);
    }

    /**
     * One shown subtitle: start is the player position when it was shown and duration comes from
     * the engine cue, so it is over at start + duration.
     */
    static class SubtitleItem {
        final int id;
        final HCPSubtitle subtitle;
        final long start;
        final long duration;
        /**
         * Volatile, so a change made on another thread is seen by findSubtitleIndex.
         */
        volatile boolean showing = true;

        SubtitleItem(int id, HCPSubtitle subtitle, long start, long duration) {
            this.id = id;
            this.subtitle = subtitle;
            this.start = start;
            this.duration = duration;
        }
    }

    public abstract Object getAttribute(PlayerAttribute attribute);

    public abstract long getCurrentPosition();

    /**
     * Each add method overwrites its single slot rather than accumulating, so a second listener of
     * one kind displaces the first and null clears it.
     */
    public void addOnPreparingListener(OnPreparingListener listener) {
        preparingListener = listener;
    }

    public void addOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void addOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void addOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    public void addOnSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    public void addOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void addOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void addOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void addOnUpdateSubtitleListener(OnUpdateSubtitleListener listener) {
        subtitleListener = listener;
    }

    /**
     * Drops every listener and the session's subtitles.
     */
    public void release() {
        preparingListener = null;
        preparedListener = null;
        completionListener = null;
        bufferingUpdateListener = null;
        seekListener = null;
        videoSizeChangedListener = null;
        infoListener = null;
        errorListener = null;
        subtitleListener = null;
        // Assigning a new empty array rather than clearing the old one leaves any snapshot a
        // reader already took intact.
        subtitles = new SubtitleItem[0];
    }

    /**
     * Each notify method passes on the given p rather than this, so the listener sees whichever
     * player the caller names.
     */
    protected void notifyPreparing(PlayerBase p) {
        if (preparingListener != null) {
            preparingListener.onPreparing(p);
        }
    }

    protected void notifyPrepared(PlayerBase p) {
        if (preparedListener != null) {
            preparedListener.onPrepared(p);
        }
    }

    /**
     * Shares the slot with notifyPrepared; PowerPlayer.start calls it right after the engine
     * starts.
     */
    protected void notifyStartPlaying(PlayerBase p) {
        if (preparedListener != null) {
            preparedListener.onStartPlaying(p);
        }
    }

    protected void notifyCompletion(PlayerBase p) {
        if (completionListener != null) {
            completionListener.onCompletion(p);
        }
    }

    protected void notifyBufferingUpdate(PlayerBase p, int percent) {
        if (bufferingUpdateListener != null) {
            bufferingUpdateListener.onBufferingUpdate(p, percent);
        }
    }

    protected void notifySeekStart(PlayerBase p) {
        if (seekListener != null) {
            seekListener.onSeekStart(p);
        }
    }

    protected void notifySeekComplete(PlayerBase p) {
        if (seekListener != null) {
            seekListener.onSeekComplete(p);
        }
    }

    protected void notifyVideoSizeChanged(PlayerBase p, int width, int height) {
        if (videoSizeChangedListener != null) {
            videoSizeChangedListener.onVideoSizeChanged(p, width, height);
        }
    }

    protected void notifyInfo(PlayerBase p, int info, int extra, Object obj) {
        if (infoListener != null) {
            infoListener.onInfo(p, info, extra, obj);
        }
    }

    /**
     * These three hand the engine report on as the info object, with info and extra unchanged, so
     * an OnInfoListener receives them like any other info.
     */
    protected void notifySegmentDownInfo(PlayerBase p, int info, int extra, PESegDownInfo downInfo) {
        notifyInfo(p, info, extra, downInfo);
    }

    protected void notifyBandwidthSwitchInfo(PlayerBase p, int info, int extra, PEBWSwitchInfo switchInfo) {
        notifyInfo(p, info, extra, switchInfo);
    }

    protected void notifyHttpDownInfo(PlayerBase p, int info, int extra, PEHttpDownInfo downInfo) {
        notifyInfo(p, info, extra, downInfo);
    }

    protected void notifyPrevious(PlayerBase p) {
        // Only logs with the instance id; no listener is called.
        CallerLogger.info(PlayerLogic.TAG, "InstanceId:" + playerInstanceId + " previous");
    }

    protected void notifyError(PlayerBase p, int errorType, int errorCode, Object obj) {
        if (errorListener != null) {
            errorListener.onError(p, errorType, errorCode, obj);
        }
    }

    /**
     * Shows the subtitle from now for its duration. The listener gets its own copy, since the kept
     * one is changed when it is hidden.
     */
    protected void notifySubtitle(PlayerBase p, PESubtitle subtitle) {
        // The new id is the array length before appending: with two items already shown, the new
        // one gets id 2 and the array grows to three.
        int id = subtitles.length;
        SubtitleItem[] items = Arrays.copyOf(subtitles, id + 1);
        // start is the player position now, so a cue shown at 5000 with duration 3000 is over at
        // 8000.
        items[id] = new SubtitleItem(id, new HCPSubtitle(id, true, subtitle.text), getCurrentPosition(), subtitle.duration);
        subtitles = items;
        // The listener is called after the new array is published, so the item is already
        // findable.
        if (subtitleListener != null) {
            subtitleListener.onUpdateSubtitle(p, id, new HCPSubtitle(id, true, subtitle.text));
        }
    }

    /**
     * The newest subtitle still showing that is over at the position, or -1.
     */
    protected int findSubtitleIndex(long position) {
        // Reads the volatile field once, so an append during the scan cannot change the array
        // being walked.
        SubtitleItem[] items = subtitles;
        // Scans newest first, so among several finished cues the latest is returned: items over at
        // 4000 and 6000 with position 7000 give index 1.
        for (int i = items.length - 1; i >= 0; i--) {
            // The end is inclusive: a cue from 5000 lasting 3000 counts as over at exactly 8000;
            // items no longer showing are skipped.
            if (items[i].showing && items[i].start + items[i].duration <= position) {
                return i;
            }
        }
        // Also the result for an empty list.
        return -1;
    }
}

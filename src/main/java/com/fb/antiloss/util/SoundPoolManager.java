/*
 * Loads all rings into one SoundPool at creation and plays them by index. Every started stream is
 * recorded so that stop() can end them together. Loading is asynchronous, so play() may find its
 * sound not yet ready. It then records a single pending request, and the load listener plays that
 * request when its sample finishes. One instance is shared, and it is rebuilt only when a
 * different application context is passed.
 */
package com.fb.antiloss.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.fb.antiloss.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the eleven rings of the ring list.
 */
public class SoundPoolManager {
    /** The volume SeekBar's scale. */
    public static final int MAX_VOLUME = 10;
    /**
     * A ring's index in this array is the index play() takes, and the loads below follow the same
     * order.
     */
    private static final int[] RINGS = {R.raw.ring0, R.raw.ring1, R.raw.ring2, R.raw.ring3,
            R.raw.ring4, R.raw.ring5, R.raw.ring6, R.raw.ring7, R.raw.ring8, R.raw.ring9,
            R.raw.ring10};
    private static SoundPoolManager sInstance;

    private final Context mContext;
    private final SoundPool mPool;
    /**
     * Sample ids returned by load, kept parallel to RINGS.
     */
    private final int[] mSoundIds = new int[RINGS.length];
    /**
     * Every stream that started, including looping ones, so stop() can end them all.
     */
    private final List<Integer> mStreams = new ArrayList<Integer>();
    // A ring asked for before it was loaded plays when it is.
    private int mPendingSound;
    private float mPendingVolume;
    private int mPendingLoop;

    private SoundPoolManager(Context context) {
        mContext = context;
        // Up to four streams can play at once, on the music stream.
        mPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Status 0 means the load succeeded. Only the one pending sample is played; every
                // other sample just finishes loading quietly.
                if (status == 0 && sampleId == mPendingSound) {
                    // Cleared before playing so the same request cannot play twice.
                    mPendingSound = 0;
                    mStreams.add(mPool.play(sampleId, mPendingVolume, mPendingVolume, 1, mPendingLoop, 1f));
                }
            }
        });
        for (int i = 0; i < RINGS.length; i++) {
            mSoundIds[i] = mPool.load(context, RINGS[i], 1);
        }
    }

    public static synchronized SoundPoolManager getInstance(Context context) {
        // The contexts are compared by identity. Calls from different activities share one
        // application context, so they keep the same instance.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new SoundPoolManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Plays ring 0 to 10 at a volume level of 0 to {@link #MAX_VOLUME}. */
    public void play(int ringIndex, int volume, boolean loop) {
        // The level is scaled to SoundPool's 0 to 1 range; for example, 7 gives 0.7. A loop value
        // of -1 repeats until stopped, and 0 plays once.
        float v = (float) volume / MAX_VOLUME;
        int stream = mPool.play(mSoundIds[ringIndex], v, v, 1, loop ? -1 : 0, 1f);
        // A stream id of 0 means the sample could not play yet, so the request waits for the load
        // listener. A second early request overwrites the first.
        if (stream == 0) {
            mPendingSound = mSoundIds[ringIndex];
            mPendingVolume = v;
            mPendingLoop = loop ? -1 : 0;
        } else {
            mStreams.add(stream);
        }
    }

    public void stop() {
        // Clearing the pending sample stops a ring that finishes loading later from starting after
        // stop().
        mPendingSound = 0;
        for (int stream : mStreams) {
            mPool.stop(stream);
        }
        mStreams.clear();
    }
}

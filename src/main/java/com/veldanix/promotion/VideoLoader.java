/*
 * Wraps one MediaPlayer from start to release and reports being prepared, an error or a time-out
 * through the listener. The static currentInstance points at the loader started last; start sets
 * it, and release clears it only if it still points at this loader. The time-out is a main-thread
 * handler task posted before prepareAsync and removed on prepared, on error or on release.
 */
package com.veldanix.promotion;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Prepares a MediaPlayer on a video URL within a time-out. The loader in use stays reachable
 * through getCurrentInstance until it is released, so that PromotionActivity plays the prepared
 * player.
 */
public class VideoLoader {
    private static final String TAG = VideoLoader.class.getSimpleName();

    public interface Listener {
        void onVideoPrepared(VideoLoader loader);
        void onVideoError(VideoLoader loader, int errorCode);
        void onVideoTimedOut(VideoLoader loader);
    }

    private static VideoLoader currentInstance;

    private final long timeout;
    private final String url;
    /**
     * Bound to the main looper, so the time-out runs there whatever thread start is called from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private MediaPlayer mediaPlayer;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "Video not prepared within " + timeout + " ms: " + url);
            // Releases first, so the player is gone and this loader is no longer current before
            // the listener reacts.
            release();
            if (listener != null)
                listener.onVideoTimedOut(VideoLoader.this);
        }
    };

    public VideoLoader(long timeout, String url) {
        this.timeout = timeout;
        this.url = url;
    }

    public static VideoLoader getCurrentInstance() {
        return currentInstance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Starts preparing the video; the listener hears of the result on the main thread.
     */
    public void start() {
        // Calling start again drops this loader's previous player and pending time-out before a
        // new player is made.
        release();
        currentInstance = this;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                handler.removeCallbacks(timeoutRunnable);
                if (listener != null)
                    listener.onVideoPrepared(VideoLoader.this);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(what);
                // Returning true marks the error as handled, so MediaPlayer does not also call a
                // completion listener.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(url);
        } catch (Exception e) {
            Log.e(TAG, "Can't play " + url + ": " + e.getMessage());
            // A data source that is rejected fails at once, without posting the time-out.
            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN);
            return;
        }
        // Posted before prepareAsync, so the prepared callback finds it there to remove.
        handler.postDelayed(timeoutRunnable, timeout);
        mediaPlayer.prepareAsync();
    }

    private void fail(int errorCode) {
        release();
        if (listener != null)
            listener.onVideoError(this, errorCode);
    }

    /**
     * Releases the player; the loader is no longer the current one.
     */
    public void release() {
        handler.removeCallbacks(timeoutRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Keeps the release of an older loader from clearing a newer loader that has since become
        // current.
        if (currentInstance == this)
            currentInstance = null;
    }
}

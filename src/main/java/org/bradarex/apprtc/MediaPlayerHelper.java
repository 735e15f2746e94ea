/*
 * Plays a media file, with an optional display surface, on a private background thread. Each
 * public method only posts work to that thread's handler, so the player is set up, prepared,
 * started and released in call order, away from the caller's thread. init must come before
 * prepareAndStart, because starting uses the player that init's posted task creates. Completion
 * and most failures are reported as onMediaPlayerCompletion, and a successful start as
 * onMediaPlayerStarted.
 */
package org.bradarex.apprtc;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

public class MediaPlayerHelper {
    private final HandlerThread playerThread;
    private final Handler playerHandler;
    private MediaPlayer mediaPlayer;
    /**
     * Set only after start succeeds; once true, a later prepareAndStart call only re-attaches the
     * display surface and returns.
     */
    private boolean started;

    private Callbacks callbacks;
    /**
     * Milliseconds slept on the player thread between prepare and start; any task queued behind
     * it, such as the one release posts, waits that long too.
     */
    private long startDelayMs;

    public MediaPlayerHelper() {
        started = false;
        playerThread = new HandlerThread("MediaPlayerHelper");
        playerThread.start();
        playerHandler = new Handler(playerThread.getLooper());
    }

    public interface Callbacks {
        /**
         * Called when media player playback gets completed or fails.
         */
        void onMediaPlayerCompletion();

        /**
         * Called when media player playback starts
         */
        void onMediaPlayerStarted();
    }

    private void setUpPlayer(Callbacks callbacks) {
        mediaPlayer = new MediaPlayer();

        // The listener keeps the callbacks passed to this method, not the field, so it reports to
        // the object that init was given.
        mediaPlayer.setOnCompletionListener((mp) -> {
            notifyCompletion(callbacks, mp);
        });

        android.media.AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();

        mediaPlayer.setAudioAttributes(attrs);
    }

    private void prepareAndStartPlayer(SurfaceHolder posterFrame, String audioFilePath) {
        // A failed display attach is reported as completion, but data source setup and start are
        // still attempted afterwards.
        try {
            mediaPlayer.setDisplay(posterFrame);
        } catch (Exception ex) {
            if (callbacks != null) callbacks.onMediaPlayerCompletion();
        }

        if (started) return;

        try {
            mediaPlayer.setDataSource(audioFilePath);
        } catch (Exception e) {
            if (callbacks != null) callbacks.onMediaPlayerCompletion();
            return;
        }

        try {
            mediaPlayer.prepare();
        } catch (Exception ex) {
            if (callbacks != null) callbacks.onMediaPlayerCompletion();
            return;
        }

        // An interrupt during the delay releases the player without calling either callback.
        try {
            Thread.sleep(startDelayMs);
        } catch (InterruptedException e) {
            // Thread interrupted
            release();
            return;
        }

        try {
            mediaPlayer.start();
        } catch (Exception ex) {
            if (callbacks != null) callbacks.onMediaPlayerCompletion();
            release();
            return;
        }

        started = true;
        if (callbacks != null) callbacks.onMediaPlayerStarted();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                if (callbacks != null) callbacks.onMediaPlayerCompletion();
            }

            mediaPlayer = null;
        }
    }

    public void init(long startDelayMs, Callbacks callbacks) {
        this.startDelayMs = startDelayMs;
        this.callbacks = callbacks;
        // Runs on the player thread, so the player exists before any prepareAndStart task posted
        // after this call.
        playerHandler.post(() -> {
            setUpPlayer(callbacks);
        });
    }

    public void release() {
        playerHandler.post(() -> {
            releasePlayer();
        });
        // quitSafely still runs the release task posted just above, since it is already due, but
        // tasks posted after this point are not run.
        playerThread.quitSafely();
    }

    private static void notifyCompletion(Callbacks callbacks, MediaPlayer mp) {
        if (callbacks != null) callbacks.onMediaPlayerCompletion();
    }

    public void prepareAndStart(SurfaceHolder posterFrame, String audioFilePath) {
        playerHandler.post(() -> {
            prepareAndStartPlayer(posterFrame, audioFilePath);
        });
    }
}

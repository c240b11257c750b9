/*
 * Holds the square promotion's video view. VideoSurfaceView clips its drawing to a rounded
 * rectangle of cornerRadius. It attaches the MediaPlayer to its surface either at once, if the
 * surface is already valid, or later in surfaceCreated.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Video parts of the square promotion.
 */
public class SquareVideo {

    /**
     * The surface the square's video plays on, drawn with rounded corners.
     */
    public static class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        private final Path clipPath = new Path();
        private final RectF bounds = new RectF();
        private float cornerRadius;
        private MediaPlayer mediaPlayer;

        public VideoSurfaceView(Context context) {
            super(context);
            // SurfaceView skips draw by default; turning that off lets the overridden draw, and
            // its clip, run.
            setWillNotDraw(false);
            getHolder().addCallback(this);
        }

        public void setCornerRadius(float radius) {
            cornerRadius = radius;
            invalidate();
        }

        /**
         * The player renders on this surface as soon as the surface exists.
         */
        public void setMediaPlayer(MediaPlayer player) {
            mediaPlayer = player;
            // Only a valid surface can be handed to the player; otherwise surfaceCreated hands it
            // over later.
            if (getHolder().getSurface() != null && getHolder().getSurface().isValid())
                mediaPlayer.setDisplay(getHolder());
        }

        @Override
        public void draw(Canvas canvas) {
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            // The path is rebuilt on each draw from the current size, so a resize needs no extra
            // step; a radius of 0 gives square corners.
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            super.draw(canvas);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Covers a player that was set before the surface existed.
            if (mediaPlayer != null)
                mediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }
}

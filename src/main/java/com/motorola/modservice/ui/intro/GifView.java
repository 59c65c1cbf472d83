/*
 * Plays an animated image decoded with Movie from the resource named by the view's android:src
 * attribute. Construction decodes the stream once and caches the size and duration, and onMeasure
 * sizes the view to that size times scale. startAnimation and stopAnimation only set a flag and
 * clear the start time. onDraw then either paints the first frame or works out the frame from
 * elapsed uptime and invalidates itself to keep looping.
 */
package com.motorola.modservice.ui.intro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

public class GifView extends View {

    private InputStream movieStream;

    private Movie movie;

    private int movieWidth, movieHeight;
    private long movieDuration;

    private long startTime;
    private boolean playing;

    private int scale = 1;

    public GifView(Context context) {
        super(context);
        initMovie(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMovie(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMovie(context, attrs);
    }

    private void initMovie(Context context, AttributeSet attrs) {
        setFocusable(true);
        // The resource id comes from the framework namespace "src" attribute, read with a default
        // of 0.
        int resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        movieStream = context.getResources().openRawResource(resourceId);
        movie = Movie.decodeStream(movieStream);
        movieWidth = movie.width();
        movieHeight = movie.height();
        movieDuration = movie.duration();
        // Disable Hardware acceleration for gif
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(movieWidth * scale, movieHeight * scale);
    }

    public void startAnimation() {
        // Zeroing startTime makes the next onDraw take its own uptime as the loop origin.
        startTime = 0;
        playing = true;
        invalidate();
    }

    public void stopAnimation() {
        // Nothing is invalidated here, so the current frame stays until the next redraw, which
        // then paints frame 0.
        startTime = 0;
        playing = false;
    }

    public int getMovieWidth() {
        return movieWidth;
    }

    public int getMovieHeight() {
        return movieHeight;
    }

    public long getMovieDuration() {
        return movieDuration;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!playing) {
            canvas.save();
            movie.setTime(0);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
        } else {
            long now = SystemClock.uptimeMillis();
            if (startTime == 0) {
                startTime = now;
            }
            if (movie != null) {
                int duration = movie.duration();
                if (duration == 0) {
                    duration = 1000;
                }

                // Elapsed time wraps modulo the duration so the animation loops; with a 1200 ms
                // movie, 3000 ms after the start gives frame time 600. A zero duration is replaced
                // by 1000 first, which keeps the modulo from dividing by zero.
                int realTime = (int) ((now - startTime) % duration);
                movie.setTime(realTime);
                canvas.save();
                canvas.scale(scale, scale);
                movie.draw(canvas, 0, 0);
                canvas.restore();
                // Requesting another draw on every frame keeps playback going until playing turns
                // false.
                invalidate();
            }
        }
    }
}

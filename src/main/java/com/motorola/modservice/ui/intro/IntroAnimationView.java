/*
 * Plays a frame-by-frame animation on a TextureView from drawables whose names are listed in a
 * string-array resource. init counts the names and decodes frame 1 at the display's density. When
 * the surface becomes available, a FrameThread draws the current bitmap, advances the 1-based
 * frameIndex, decodes the next frame and sleeps out the rest of the frame time. The sequence plays
 * once; a new surface restarts nothing unless setAnimationFrames reruns init, which resets
 * frameIndex to 1.
 */
package com.motorola.modservice.ui.intro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.WindowManager;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;

public class IntroAnimationView extends TextureView implements TextureView.SurfaceTextureListener {

    private static String logTag = "MODS-" + IntroAnimationView.class.getSimpleName();


    private int frameIndex = 0;

    private Bitmap currentFrame;
    private FrameThread animationThread;

    /**
     * Reassigned in drawFrame for every frame; this starting value is only logged by init.
     */
    private int frameDuration = 30;

    private int frameCount;

    private int frameArrayId = R.array.intro_animation_frames;

    public IntroAnimationView(Context context) {
        super(context);
        init();
    }

    public IntroAnimationView(Context context,  AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IntroAnimationView(Context context,  AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Frames are numbered from 1; loadFrame subtracts one to index the array.
        frameIndex = 1;
        String[] frameResNames = getResources().getStringArray(frameArrayId);
        frameCount = frameResNames.length;
        Logger2.debug(logTag, "Frame Duration is " + frameDuration);
        setSurfaceTextureListener(this);
        // Non-opaque so the areas cleared in drawFrame show what lies behind the view.
        setOpaque(false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);
        // Frames decode with inDensity set to this value, frame 1 included.
        displayDensity = displayMetrics.densityDpi;
        currentFrame = loadFrame(frameIndex);
        Logger2.debug(logTag, "displayDensity is " + displayDensity);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // A thread starts only while frames remain, so once every frame has been shown a recreated
        // surface starts nothing.
        if (frameIndex <= frameCount) {
            animationThread = new FrameThread(this);
            animationThread.start();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (animationThread != null) {
            animationThread.stopThread();
            animationThread = null;
        }

        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        // Ignored
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // Ignored
    }

    /**
     * Switches to another frame array and restarts from its first frame by rerunning init.
     */
    public void setAnimationFrames(int frameArrayId) {
        this.frameArrayId = frameArrayId;
        init();
    }

    private void drawFrame(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // Clear the canvas
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The first frame is held for 2500 ms and every other frame gets 1000 / frameCount ms;
        // with 20 frames each later frame lasts 50 ms, about one second for the rest of the
        // sequence.
        if (frameIndex == 1) {
            frameDuration = 2500;
        } else {
            frameDuration = 1000 / frameCount;
        }

        Logger2.debug(logTag, "Drawing " + frameIndex);
        canvas.drawBitmap(currentFrame, 0, 0, new Paint());
    }

    int displayDensity = 560;

    /**
     * Resolves the drawable id from the name at position frameIndex - 1 and decodes it with
     * inDensity set to displayDensity.
     */
    private Bitmap loadFrame(int frameIndex) {
        String frameName = getResources().getStringArray(frameArrayId)[(frameIndex -1)];
        Logger2.debug(logTag, "getBitMap resource name: " + frameName);
        final int id = getResources().getIdentifier(frameName, "drawable",
                getContext().getPackageName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = displayDensity;
        return BitmapFactory.decodeResource(getResources(), id, options);
    }

    private class FrameThread extends Thread {
        private boolean running = true;
        private long frameStartTime = 0;
        private long frameElapsed = 0; 

        private final TextureView textureView;

        public FrameThread(TextureView view) {
            this.textureView = view;
        }

        @Override
        public void run() {
            // Each pass draws currentFrame and then loads the next one, so decoding happens before
            // the sleep rather than delaying the following draw.
            while (running && !isInterrupted()) {
                frameStartTime = SystemClock.uptimeMillis();
                final Canvas canvas = textureView.lockCanvas();
                try {
                    drawFrame(canvas);
                } finally {
                    // Posting in finally releases the locked canvas even if drawing throws.
                    textureView.unlockCanvasAndPost(canvas);
                }

                // Collect next bitmap frame
                ++frameIndex;
                // Going past frameCount ends the thread, leaving the final drawn frame on the
                // surface.
                if (frameIndex > frameCount) {
                    stopThread();
                    break;
                }
                currentFrame = loadFrame(frameIndex);

                // The measured time covers both drawing and decoding, and the sleep covers only
                // the remainder; a 50 ms frame that took 20 ms sleeps 30 ms. frameDuration here is
                // the value set while drawing the frame just posted, so frame 1 is held for its
                // 2500 ms.
                frameElapsed = SystemClock.uptimeMillis() - frameStartTime; 
                // Do sleep for the time frame duration if required
                if (frameElapsed < frameDuration) {
                   try {
                        Thread.sleep(frameDuration - frameElapsed);
                    } catch (InterruptedException e) {
                        // Interrupted
                    }
                }
            }
        }

        /**
         * Interrupting wakes a sleeping thread, and clearing running ends the loop at its next
         * check.
         */
        private void stopThread() {
            interrupt();
            running = false;
        }
    }
}

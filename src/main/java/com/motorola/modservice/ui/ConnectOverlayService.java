/*
 * Shows a brief full-screen animation when started: a translucent gray disc with a clear hole is
 * drawn at one screen edge, grown twentyfold over one second, then removed. onCreate builds a
 * full-screen overlay window holding one ImageView and anchors the image by display rotation. It
 * then paints the bitmap in drawOverlay, adds the window and starts the animation in animateView.
 * drawOverlay sets the radius and center fields that animateView reuses as the scale pivot, so it
 * must run first. When the animation ends the overlay is removed, BatteryMonitorService is started
 * with an action, and the service stops itself; onDestroy removes the overlay if that has not
 * happened yet.
 */
package com.motorola.modservice.ui;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ConnectOverlayService extends Service {

    private static String logTag = "MODS-" + ConnectOverlayService.class.getSimpleName();
    private RelativeLayout overlayLayout;
    private ImageView overlayImage;
    private WindowManager windowManager;
    /**
     * Set by drawOverlay: radius is half the shorter display side and center is half the longer
     * side; animateView reads both.
     */
    private int radius, center;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses any bind request.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.debug(logTag, "onCreate");

        overlayLayout = new RelativeLayout(getApplicationContext());
        // Full-screen, non-focusable, translucent window that also turns the screen on; it is
        // added only after the image has been anchored and drawn.
        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        overlayImage = new ImageView(getApplicationContext());

        RelativeLayout.LayoutParams imageParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Rotation decides which edge the image is anchored to here, and later where the disc and
        // the scale pivot go; an unknown value leaves the image with no rules, at the layout's
        // top-left.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                Logger2.debug(logTag, "ROTATION_0");
                imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case Surface.ROTATION_180:
                Logger2.debug(logTag, "ROTATION_180");
                imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case Surface.ROTATION_90:
                Logger2.debug(logTag, "ROTATION_90");
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case Surface.ROTATION_270:
                Logger2.debug(logTag, "ROTATION_270");
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            default:
                break;
        }
        overlayLayout.addView(overlayImage, imageParams);

        // Must come before animateView, which uses the radius and center fields this call sets.
        drawOverlay(windowManager, rotation);

        windowManager.addView(overlayLayout, params);

        animateView(overlayImage, rotation);
    }

    private void drawOverlay(WindowManager wm, int rotation) {
        DisplayMetrics display = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(display);
        Logger2.debug(logTag, display.widthPixels + ":" + display.heightPixels);
        int width, height;
        // Sizes that ignore orientation: width is the shorter side and height the longer one. For
        // a 1080x1920 display in either orientation, width is 1080 and height 1920, giving radius
        // 540, center 960 and a hole radius of 108.
        width = display.widthPixels > display.heightPixels ? display.heightPixels
                : display.widthPixels;
        height = display.widthPixels > display.heightPixels ? display.widthPixels
                : display.heightPixels;

        radius = width/2;
        center = height/2;
        int trans_radius = radius/5;
        // The bitmap keeps the display's current width and height, so it covers the screen in
        // whichever orientation it is in.
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);
        Canvas canvas = new Canvas(bitmap);
        Paint bg = new Paint();
        // Alpha 133 of 255 makes the light gray disc roughly half transparent.
        bg.setARGB(133, 210, 210, 210);
        Paint p = new Paint();
        // DST_OUT erases what is already drawn wherever this paint draws, so the second circle
        // punches a fully clear hole in the gray disc.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // In portrait the disc is centered on the bottom edge, e.g. at (540, 1920), so only its
        // upper half shows; otherwise it is centered on the right edge at mid-height, e.g. (1920,
        // 540).
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            canvas.drawCircle(radius, height, radius, bg);
            canvas.drawCircle(radius, height, trans_radius, p);
        } else {
            canvas.drawCircle(height, radius, radius, bg);
            canvas.drawCircle(height, radius, trans_radius, p);
        }

        overlayImage.setImageBitmap(bitmap);

    }

    private void animateView(View v, int rotation) {
        ScaleAnimation scaleAnimation;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            // Scales from 1x to 20x about the disc's center. center*2 gives back the longer side,
            // e.g. 960*2 = 1920, or one pixel less when that side is odd. At 20x a 540 radius
            // becomes 10800, which covers the screen.
            scaleAnimation = new ScaleAnimation(1.0f, 20.0f, 1.0f, 20.0f, radius, center * 2);
        } else {
            scaleAnimation = new ScaleAnimation(1.0f, 20.0f, 1.0f, 20.0f, center * 2, radius);
        }
        scaleAnimation.setDuration(1000);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger2.debug(logTag, "onAnimationStart");
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                Logger2.debug(logTag, "onAnimationRepeat");
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Nulling overlayLayout after removal keeps onDestroy, which stopSelf leads to,
                // from removing the same view a second time.
                if (overlayLayout != null && windowManager != null) {
                    Logger2.debug(logTag, "onAnimationEnd remove overlay");
                    windowManager.removeView(overlayLayout);
                    overlayLayout = null;
                }
                Logger2.debug(logTag, "Starting Battery Monitor service to show toast");
                // The explicit class sends this intent only to BatteryMonitorService, and the
                // action tells it which request this is.
                Intent intent = new Intent("com.motorola.modservice.ui.SHOW_BATTERY_TOAST");
                intent.setClass(getApplicationContext(), BatteryMonitorService.class);
                getApplicationContext().startService(intent);
                // Ends the service once the handoff is made; onDestroy then finds the overlay
                // already gone.
                stopSelf();
            }
        });
        v.startAnimation(scaleAnimation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.debug(logTag, "OnDestroy");
        // Covers the service being destroyed before the animation ends, so the overlay window is
        // not left on screen.
        if (overlayLayout != null && windowManager != null) {
            windowManager.removeView(overlayLayout);
            overlayLayout = null;
        }
    }
}

/*
 * Shows one page with an animated GifView tip. The view is looked up once when the layout is
 * inflated, and its animation runs between onStart and onStop, so it plays only while the fragment
 * is started.
 */
package com.motorola.modservice.ui.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.modservice.R;

/**
 * Display the tip for disconnect mod
 */
public class DisconnectTipsFragment extends Fragment {

    private static final String logTag = "MODS-" + DisconnectTipsFragment.class.getSimpleName();

    private GifView tipImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.disconnect_tips_fragment, container, false);

        // Kept so onStart and onStop can drive it; if the layout has no such view the field stays
        // null and both lifecycle hooks skip it.
        tipImage = (GifView) v.findViewById(R.id.tip_image);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (tipImage != null) {
            tipImage.startAnimation();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (tipImage != null) {
            tipImage.stopAnimation();
        }
    }
}

/*
 * Shows a wireless charging page whose GifView plays only while the pager reports the page visible
 * to the user.
 */
package com.motorola.modservice.ui.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.modservice.R;

public class WirelessChargingFragment extends Fragment {

    private GifView gifView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wireless_charging_fragment, container, false);

        gifView = (GifView) v.findViewById(R.id.wireless_image);
        // The hint may have been set before this view existed, when setUserVisibleHint could not
        // reach gifView, so it is checked again here.
        if (getUserVisibleHint()) {
            gifView.startAnimation();
        }
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // gifView is null until onCreateView runs; a hint set before then is applied in
        // onCreateView instead.
        if (gifView != null) {
            if (isVisibleToUser) {
                gifView.startAnimation();
            } else {
                gifView.stopAnimation();
            }
        }
    }
}

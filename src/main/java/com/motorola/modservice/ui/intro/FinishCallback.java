/*
 * Lets the intro pager ask its owner to close; IntroActivity answers by calling finish().
 */
package com.motorola.modservice.ui.intro;

public interface FinishCallback {
    void onFinish();
}

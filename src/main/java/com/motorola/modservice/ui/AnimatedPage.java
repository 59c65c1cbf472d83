/*
 * A single callback with no arguments; each page decides what to animate.
 */
package com.motorola.modservice.ui;

/**
 * A pager page that starts its own animation when PagedViewPager animates in.
 */
public interface AnimatedPage {
    void startAnimation();
}

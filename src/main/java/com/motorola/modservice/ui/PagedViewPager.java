/*
 * A ViewPager that drives the intro screen's button bars, page dots and finish callback from the
 * current page. The host must call setParentRootView and setIntent before setAdapter: setAdapter
 * wires navigation only when the dot view was found, and that code reads the mod intent's vid and
 * pid. With one page, a known mod gets a single finish bar and an unknown one gets a split bar
 * offering "not now" and an update check. With more pages, the left and right buttons step between
 * pages, and the last page's right button finishes. Reaching the last page marks the mod as known
 * unless it is an internal vendor mod or a car dock.
 */
package com.motorola.modservice.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.intro.FinishCallback;
import com.motorola.modservice.ui.intro.IntroProducts;

public class PagedViewPager extends ViewPager {

    /**
     * Stays -1 until an adapter is wired up; while it is -1, animateIn moves neither bar.
     */
    private int pageCount = -1;

    private PageIndicatorLayout pageIndicator;

    private TextView leftButton;

    private TextView rightButton;

    /**
     * Called by every done, finish and "not now" action; nothing happens if it was never set.
     */
    private FinishCallback finishCallback;

    private View singleButtonBar;

    private View splitButtonBar;

    private TextView doneButton;

    /**
     * The views below are looked up from this root, and any id the root lacks leaves its field
     * null.
     */
    private View rootView;

    private Context context;

    private Intent modIntent;

    private static String logTag = "MODS-" + PagedViewPager.class.getSimpleName();

    public PagedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void setAdapter(final PagerAdapter adapter) {
        super.setAdapter(adapter);
        // If the root view is not set yet, the adapter is installed but no dots, buttons or page
        // listener are set up.
        if (adapter != null && pageIndicator != null) {
            setSize(adapter.getCount());
            updateNavigation(getCurrentItem());
            // Each page change reprograms the buttons, because every click listener captures a
            // fixed index.
            addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // no-op
                }

                @Override
                public void onPageSelected(int position) {
                    updateNavigation(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    //no-op
                }
            });
        }
    }

    /**
     * Takes effect only while the done button exists and is visible; with a null intent the button
     * finishes the intro instead of starting an activity.
     */
    public void setButtonIntent(int labelId, final Intent intent) {
        if (doneButton != null && doneButton.getVisibility() == View.VISIBLE) {
            doneButton.setText(labelId);
            if (intent != null) {
                doneButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(intent);
                    }
                });
            } else {
                //no Mod specific intent, notify finish
                doneButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifyFinish();
                    }
                });
            }
        }
    }

    /**
     * Set intent having info about the connected Mod
     *
     * @param modIntent Intent for the connected Mod
     */
    public void setIntent(Intent modIntent) {
        this.modIntent = modIntent;
    }

    private void setSize(int size) {
        // The stored count is what updateNavigation and animateIn later compare against.
        this.pageCount = size;
        // With 0 or 1 pages there are no dots. The update-required page gets the split bar as "not
        // now" and "check for update"; other mods get a single bar that finishes.
        if (pageCount <= 1) { // we show a single button instead of page dots
            if (singleButtonBar != null && !isUpdateRequiredPage()) {
                singleButtonBar.setVisibility(View.VISIBLE);
                singleButtonBar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifyFinish();
                    }
                });
                if (splitButtonBar != null) {
                    splitButtonBar.setVisibility(View.GONE);
                }
            } else if (splitButtonBar != null && isUpdateRequiredPage()) {
                // Drawables are cleared so the update buttons show plain text; updateNavigation
                // sets their labels.
                leftButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                rightButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                splitButtonBar.setVisibility(View.VISIBLE);
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifyFinish();
                    }
                });

                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Opens the system update settings, then finishes the intro.
                        Intent sysUpIntent = new Intent("android.settings.SYSTEM_UPDATE_SETTINGS");
                        context.startActivity(sysUpIntent);
                        notifyFinish();
                    }
                });
                if (singleButtonBar != null) {
                    singleButtonBar.setVisibility(View.GONE);
                }
            }
        } else { // use split button bar
            if (singleButtonBar != null) {
                singleButtonBar.setVisibility(View.GONE);
                // The listener is removed so the hidden single bar can no longer finish the intro.
                singleButtonBar.setOnClickListener(null);
            }
            if (splitButtonBar != null) {
                splitButtonBar.setVisibility(View.VISIBLE);
            }
            if (pageIndicator != null) {
                pageIndicator.setSize(size);
            }
        }
    }

    private void notifyFinish() {
        if (finishCallback != null) {
            finishCallback.onFinish();
        }
    }

    /**
     * A vid/pid pair unknown to IntroProducts, with -1 for a missing extra, counts as needing an
     * update; modIntent must already be set.
     */
    private boolean isUpdateRequiredPage() {
        return IntroProducts.isUnknownDevice(modIntent.getIntExtra("vid", -1), modIntent.getIntExtra("pid", -1));
    }

    private void updateNavigation(final int index) {
        // With 3 pages this fires at index 2; with one page it fires at index 0, so a single-page
        // intro is marked at once.
        if (index == (pageCount - 1)) {
            //This is the last page, mark the mod as seen
            if (modIntent.getIntExtra("vid", -1) != IntroProducts.getInternalVendorId() && !ModUtils.isCardock(modIntent)) {
                Logger2.debug(logTag, "Last page; Mark Mod as seen");
                ModUtils.markModeAsKnown(context, modIntent);
            } else {
                Logger2.debug(logTag, "Car Dock or internal mod; Not setting Mod as seen");
            }
        }
        if (pageCount <= 1) { // we show a single button instead of page dots
            if (leftButton != null && rightButton != null && isUpdateRequiredPage()) {
                leftButton.setText(R.string.mr_update_not_now);
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setGravity(Gravity.CENTER);
                rightButton.setText(R.string.mr_update_check_for_update);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setGravity(Gravity.CENTER);
                // The dots are hidden because this single page shows split update buttons instead.
                pageIndicator.setVisibility(GONE);
            }
        } else { // use split button bar
            if (pageIndicator != null) {
                pageIndicator.setPageInView(index);
            }
            // Each listener below captures index, so a click moves exactly one page from where it
            // was set up; on index 1 of 3, left goes to 0 and right goes to 2.
            if (pageCount >= 2 && leftButton != null && rightButton != null) {
                if (index == 0) {
                    leftButton.setVisibility(INVISIBLE); // hide it but still acts like on view
                    leftButton.setOnClickListener(null);
                    leftButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setText(null);
                    rightButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.ic_navigate_next_white_24dp), null);
                    rightButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setCurrentItem(index + 1);
                        }
                    });
                } else if (index == (pageCount - 1)) {
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setCompoundDrawablesRelativeWithIntrinsicBounds(context.getDrawable(R.drawable.ic_navigate_before_white_24dp), null, null, null);
                    leftButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setCurrentItem(index - 1);
                        }
                    });
                    rightButton.setText(R.string.done);
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            notifyFinish();
                        }
                    });
                    rightButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);

                } else {
                    // Middle pages get both arrows.
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setCompoundDrawablesRelativeWithIntrinsicBounds(context.getDrawable(R.drawable.ic_navigate_before_white_24dp), null, null, null);
                    leftButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setCurrentItem(index - 1);
                        }
                    });
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setText(null);
                    rightButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.ic_navigate_next_white_24dp), null);
                    rightButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setCurrentItem(index + 1);
                        }
                    });
                }
            }
        }
    }

    public void setParentRootView(View parent) {
        rootView = parent;
        if (rootView != null) {
            // A null root leaves the earlier lookups in place.
            pageIndicator = (PageIndicatorLayout) rootView.findViewById(R.id.dots);
            singleButtonBar = rootView.findViewById(R.id.single_buttonbar);
            splitButtonBar = rootView.findViewById(R.id.split_buttonbar);
            leftButton = (TextView) rootView.findViewById(R.id.left_button);
            rightButton = (TextView) rootView.findViewById(R.id.right_button);
            doneButton = (TextView) rootView.findViewById(R.id.done_button);
        }
    }

    public void setFinishCallback(FinishCallback cb) {
        finishCallback = cb;
    }

    /**
     * Slides the visible bar up from 500 pixels below and fades it in over 500 ms after a 500 ms
     * delay; the one-page bar choice matches setSize, and with no pages neither bar moves.
     */
    public void animateIn() {
        View v = null;
        ViewPropertyAnimator animator = null;
        if (pageCount == 1) {
            v = isUpdateRequiredPage() ? splitButtonBar : singleButtonBar;
        } else if (pageCount > 1) {
            v = splitButtonBar;
        }
        if (v != null) {
            v.setTranslationY(500f);
            v.setAlpha(0f);
            animator = v.animate();
            animator.alpha(1f);
            animator.setDuration(500);
            animator.setStartDelay(500);
            animator.translationY(0f);
        }
        if (animator != null) {
            animator.start();
        }
        // trigger first fragment
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter)getAdapter();
        // The adapter must be a FragmentStatePagerAdapter or the cast throws; page 0 is animated
        // only if it is an AnimatedPage.
        Fragment f = adapter.getItem(0);
        if (f instanceof AnimatedPage) {
            ((AnimatedPage) f).startAnimation();
        }
    }

}

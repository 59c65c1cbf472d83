/*
 * Draws a row of dot images, one per page, and marks one as selected. setSize rebuilds the row
 * with every dot unselected and clears the selection. setPageInView sets the previous dot back to
 * the unselected drawable and the new one to the selected drawable. Children are cast to
 * ImageView.
 */
package com.motorola.modservice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.motorola.modservice.R;

public class PageIndicatorLayout extends LinearLayout {
    /**
     * -1 means no dot is selected; after setSize(3) and then setPageInView(1) it holds 1.
     */
    private int selectedIndex = -1;

    public PageIndicatorLayout(Context context) {
        super(context);
    }

    public PageIndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageInView(int index) {
        if (selectedIndex >= 0) {
            ImageView child = (ImageView) getChildAt(selectedIndex);
            if (child != null) {
                child.setImageResource(R.drawable.page_dot_unselected_shape);
            }
        }
        // An index outside the children gives null from getChildAt, so no dot changes, yet the
        // index is still stored.
        ImageView child = (ImageView) getChildAt(index);
        if (child != null) {
            child.setImageResource(R.drawable.page_dot_selected_shape);
        }
        selectedIndex = index;
    }

    public void setSize(int size) {
        removeAllViews();
        for (int i = 0; i < size; i++) {
            ImageView view = new ImageView(getContext());
            view.setImageResource(R.drawable.page_dot_unselected_shape);
            addView(view);
        }
        selectedIndex = -1;
    }
}

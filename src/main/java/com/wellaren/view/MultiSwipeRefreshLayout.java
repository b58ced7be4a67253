/*
 * Decides from a set of child ids whether the pull-to-refresh gesture may start, so one layout can
 * serve several scrolling views.
 */
package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull works while none of the given children can scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    public int[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no ids set, the stock check applies.
        if (swipeableChildren == null) {
            return super.canChildScrollUp();
        }
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            // Missing or hidden ids are skipped, and -1 asks about scrolling up. With ids {list,
            // empty} and only the empty view shown, the pull starts even if the list was scrolled;
            // an empty array always allows it.
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}

package com.valdaro.dubsmashd.Adapters.Manager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A grid laid out from right to left, for the Persian screens.
 */
public class GridLayoutManagerRightToLeft extends GridLayoutManager {

    public GridLayoutManagerRightToLeft(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    protected boolean isLayoutRTL() {
        return true;
    }
}

/*
 * Fixed 480 by 320 landscape banner: both constructors pass width 480, height 320 and the label
 * "XlargeBannerLandscape" to BannerBase, the second also passing the style.
 */
package com.selnemex;

import android.content.Context;
import android.util.AttributeSet;

public class XlargeBannerLandscape extends BannerBase {

    private static final String tag = XlargeBannerLandscape.class.getSimpleName();

    public XlargeBannerLandscape(Context context, AttributeSet attrs) {
        super(context, attrs, 480.0F, 320.0F, "XlargeBannerLandscape");
    }

    public XlargeBannerLandscape(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 480.0F, 320.0F, "XlargeBannerLandscape");
    }
}

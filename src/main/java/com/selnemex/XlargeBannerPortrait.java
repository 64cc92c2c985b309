/*
 * Fixed 320 by 480 portrait banner: both constructors pass width 320, height 480 and the label
 * "XlargeBannerPortrait" to BannerBase, the second also passing the style.
 */
package com.selnemex;

import android.content.Context;
import android.util.AttributeSet;

public class XlargeBannerPortrait extends BannerBase {

    private static final String tag = XlargeBannerPortrait.class.getSimpleName();

    public XlargeBannerPortrait(Context context, AttributeSet attrs) {
        super(context, attrs, 320.0F, 480.0F, "XlargeBannerPortrait");
    }

    public XlargeBannerPortrait(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 320.0F, 480.0F, "XlargeBannerPortrait");
    }
}

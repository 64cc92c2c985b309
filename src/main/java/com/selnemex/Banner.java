/*
 * Fixed 320 by 50 banner: both constructors pass width 320, height 50 and the label "Banner" to
 * BannerBase, the second also passing the style.
 */
package com.selnemex;

import android.content.Context;
import android.util.AttributeSet;

public class Banner extends BannerBase {

    private static final String tag = Banner.class.getSimpleName();

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs, 320.0F, 50.0F, "Banner");
    }

    public Banner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 320.0F, 50.0F, "Banner");
    }
}

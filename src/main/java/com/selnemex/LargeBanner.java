/*
 * Fixed 300 by 250 banner: both constructors pass width 300, height 250 and the label
 * "LargeBanner" to BannerBase, the second also passing the style.
 */
package com.selnemex;

import android.content.Context;
import android.util.AttributeSet;

public class LargeBanner extends BannerBase {

    private static final String tag = LargeBanner.class.getSimpleName();

    public LargeBanner(Context context, AttributeSet attrs) {
        super(context, attrs, 300.0F, 250.0F, "LargeBanner");
    }

    public LargeBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 300.0F, 250.0F, "LargeBanner");
    }
}

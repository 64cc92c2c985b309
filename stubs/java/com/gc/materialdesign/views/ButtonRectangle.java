// Stand-in for the MaterialDesign library's ButtonRectangle (com.gc.materialdesign.views): a Button
// (RelativeLayout with a label TextView) made from XML.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

public class ButtonRectangle extends Button {

    public ButtonRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

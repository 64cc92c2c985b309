// Stand-in for the MaterialDesign library's ButtonFlat (com.gc.materialdesign.views): a Button
// (RelativeLayout with a label TextView) made from XML.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

public class ButtonFlat extends Button {

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

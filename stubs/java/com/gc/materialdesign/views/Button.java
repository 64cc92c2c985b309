// Stand-in for the MaterialDesign library (com.gc.materialdesign): the common part of its buttons,
// a RelativeLayout holding a TextView child that shows android:text (in android:textSize and
// android:textColor when given) or setText. The child takes no clicks, so the button's own click
// listener gets them.
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Button extends RelativeLayout {

    private final TextView textButton;

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        textButton = new TextView(context);
        textButton.setGravity(Gravity.CENTER);
        textButton.setClickable(false);
        textButton.setFocusable(false);
        // sorted attribute ids: textSize, textColor, text
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text});
        if (a.hasValue(0)) {
            textButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
        }
        if (a.hasValue(1)) {
            textButton.setTextColor(a.getColorStateList(1));
        }
        textButton.setText(a.getText(2));
        a.recycle();
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(textButton, params);
        setClickable(true);
    }

    public void setText(String text) {
        textButton.setText(text);
    }
}

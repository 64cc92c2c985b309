// Stand-in for the MaterialDesign library (com.gc.materialdesign): the common part of its buttons,
// a RelativeLayout holding a TextView child that shows android:text or setText. The child takes no
// clicks, so the button's own click listener gets them.
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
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
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        textButton.setText(a.getText(0));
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

/*
 * TextView that can be used from layout XML through its two-argument constructor; setFont takes
 * the typeface from AppUtils' shared cache and applies the given style.
 */
package com.lanteTec.android.lanteTec.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanteTec.android.lanteTec.utils.AppUtils;
import com.lanteTec.android.lanteTec.utils.AppUtils.FontType;

/**
 * A TextView that takes the app's fonts.
 */
public class CustomTextviews extends TextView {

    public CustomTextviews(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFont(FontType fontType, int style) {
        setTypeface(AppUtils.getFont(getContext(), fontType), style);
    }
}

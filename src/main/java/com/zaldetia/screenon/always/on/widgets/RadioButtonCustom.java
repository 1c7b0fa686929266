/*
 * A radio button that loads its typeface from the assets fonts folder through FontCache in every
 * constructor. It therefore shows the same font whether it is created in code or inflated from
 * XML.
 */
package com.zaldetia.screenon.always.on.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

@SuppressLint("AppCompatCustomView")
public class RadioButtonCustom extends RadioButton {

    public RadioButtonCustom(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public RadioButtonCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public RadioButtonCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    /**
     * Basic initialization for fonts
     */
    public void applyCustomFont(Context context) {
        // The name must match a file under fonts exactly, including case, or createFromAsset
        // throws.
        setTypeface(FontCache.getTypeface("QUICKSAND-REGULAR.TTF", context));
        invalidate();
    }
}

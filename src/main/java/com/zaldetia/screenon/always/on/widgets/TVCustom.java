/*
 * A TextView that takes FontCache's QUICKSAND-REGULAR.TTF typeface in every constructor, so the
 * font is set whether the view is built in code or inflated from a layout, with or without a
 * style.
 */
package com.zaldetia.screenon.always.on.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Extends the platform TextView directly, so the AppCompat lint warning is suppressed.
 */
@SuppressLint("AppCompatCustomView")
public class TVCustom extends TextView {

    public TVCustom(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public TVCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public TVCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    /**
     * Basic initialization for fonts
     */
    public void applyCustomFont(Context context) {
        setTypeface(FontCache.getTypeface("QUICKSAND-REGULAR.TTF", context));
        // Asks for a redraw so text already set appears in the new typeface.
        invalidate();
    }
}

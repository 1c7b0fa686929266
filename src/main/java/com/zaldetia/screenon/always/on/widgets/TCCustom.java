/*
 * A text clock that gets its font from the assets fonts folder when any of its constructors runs.
 * Callers can then swap in another font file by name with the two-argument applyCustomFont, which
 * replaces the default.
 */
package com.zaldetia.screenon.always.on.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextClock;

public class TCCustom extends TextClock {

    public TCCustom(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public TCCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public TCCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    /**
     * Basic initialization for fonts
     */
    public void applyCustomFont(Context context) {
        setTypeface(FontCache.getTypeface("QUICKSAND-MEDIUM.TTF", context));
        invalidate();
    }

    /**
     * Customization of fonts for clock
     */
    public void applyCustomFont(Context context, String myFont) {
        // myFont is a file name relative to the fonts folder. For example, "QUICKSAND-MEDIUM.TTF"
        // loads fonts/QUICKSAND-MEDIUM.TTF, and a name with no matching asset makes
        // createFromAsset throw.
        setTypeface(FontCache.getTypeface(myFont, context));
        invalidate();
    }
}

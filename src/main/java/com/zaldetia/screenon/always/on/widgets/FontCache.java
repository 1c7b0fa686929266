package com.zaldetia.screenon.always.on.widgets;

import android.content.Context;
import android.graphics.Typeface;

/*
 * Loads typefaces from the assets "fonts" folder.
 */
public class FontCache {

	// creates a typeface from the given font file in assets/fonts
    public static Typeface getTypeface(String fontname, Context context) {
        // Each call loads the file again, and a font name not found in assets makes this throw.
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontname);
    }
}

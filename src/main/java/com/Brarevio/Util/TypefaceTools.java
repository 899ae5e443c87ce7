/*
 * Static holder for one typeface loaded from assets. GraffitiView reads it at every text touch, so
 * initialize must run first; a null typeface makes Paint use the default one.
 */
package com.Brarevio.Util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Holds the typeface that the editor's text is drawn with. The launcher loads it once.
 */
public class TypefaceTools {

    private static final String FONT_PATH = "fonts/DejaVuSans-Bold.ttf";
    private static Typeface typeface;

    public static void initialize(Context context) {
        typeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
    }

    public static Typeface getTypeface() {
        return typeface;
    }
}

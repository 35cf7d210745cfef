/*
 * Styles a span of text with a font from the assets. The constructor gets the font from a static
 * cache that all instances share, so each file is read only on its first request. Measuring and
 * drawing both go through one helper, so text is laid out with the face it is painted with.
 */
package com.dravavan.dinnercall.helper;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;

/**
 * TypefaceSpan - Span that draws its text with a font from the app's assets/fonts folder. Each
 * font file is loaded once and kept for later spans.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /*Fonts already loaded, by file name*/
    private static final HashMap<String, Typeface> sTypefaceCache = new HashMap<String, Typeface>();

    private final Typeface mTypeface;

    /**
     * @param context  used to reach the assets
     * @param fileName the font file inside assets/fonts, e.g. "Raleway-Bold.ttf"
     */
    public TypefaceSpan(Context context, String fileName) {
        // The lock makes the lookup and the load one step, so two threads asking for a new file
        // cannot both read it.
        synchronized (sTypefaceCache) {
            Typeface typeface = sTypefaceCache.get(fileName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                        "fonts/" + fileName);
                sTypefaceCache.put(fileName, typeface);
            }
            mTypeface = typeface;
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        paint.setTypeface(mTypeface);
        // Subpixel positioning keeps the custom font's spacing even.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}

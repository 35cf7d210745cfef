/*
 * Draws and measures text with a given Typeface object in place of the face the platform span
 * would choose by family name. Both paint callbacks share one helper. It compares the style
 * already on the paint with the new face's style, imitates any bold or italic the new face lacks,
 * and then sets the new face.
 */
package com.dravavan.dinnercall.helper.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * CustomTypefaceSpan - TypefaceSpan that draws its text with a given Typeface, such as one
 * loaded from the assets, instead of a font family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;

    /**
     * @param family   the family name kept by the platform span; callers pass ""
     * @param typeface the font to draw with
     */
    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        applyCustomTypeface(paint, mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeface(paint, mTypeface);
    }

    // A bold or italic style already on the text that the font lacks is imitated, as the
    // platform does.
    private static void applyCustomTypeface(Paint paint, Typeface typeface) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();

        // These are the styles the old face had and the new one lacks. For example, an old
        // BOLD_ITALIC face and a BOLD typeface leave ITALIC, so only the skew is added.
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }
}

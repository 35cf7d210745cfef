/*
 * Checks each edit by building the full text it would produce and parsing that text as a number.
 * Returning null lets the edit through unchanged; any other return value replaces the inserted
 * text.
 */
package com.dravavan.dinnercall.helper.widget;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * InputFilterMinMax - Lets a field hold only whole numbers from min to max. An edit whose result
 * is not such a number is refused; deleting is always allowed, so the field can be emptied.
 */
public class InputFilterMinMax implements InputFilter {

    private final int mMin;
    private final int mMax;

    /**
     * @param min the smallest value allowed, as text, e.g. "1"
     * @param max the largest value allowed, as text, e.g. "99"
     */
    public InputFilterMinMax(String min, String max) {
        // Both bounds are parsed once here, so a bound that is not a whole number throws
        // NumberFormatException at construction.
        mMin = Integer.parseInt(min);
        mMax = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text the field would hold after the edit.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        try {
            int value = Integer.parseInt(result);
            // With bounds 1 to 99, typing 5 after 9 gives 95, which is kept; 0 alone or a third
            // digit is refused.
            if (value >= mMin && value <= mMax)
                return null;
        } catch (NumberFormatException e) {
            // Not a whole number: refused below.
        }
        // Keeps the removal part of the edit and drops what would be inserted.
        return "";
    }
}

/*
 * Animates each ViewPager page from its offset to the centre. Pages more than one width away are
 * hidden. Nearer pages are scaled, shifted and faded using that offset alone, so the same position
 * always gives the same look.
 */
package com.dravavan.dinnercall.helper;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * ZoomOutPageTransformer - ViewPager animation where the pages shrink and fade while they are
 * swiped, and grow back as they settle.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    /*Smallest scale of a page leaving or entering*/
    private static final float MIN_SCALE = 0.85f;
    /*Lowest opacity of a page leaving or entering*/
    private static final float MIN_ALPHA = 0.5f;

    /**
     * @param view     the page
     * @param position the page's position relative to the centre: 0 is shown, -1 and 1 are one
     *                 page off to the left and right
     */
    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1 || position > 1) {
            // Off screen.
            view.setAlpha(0f);
        } else {
            // Scale falls with the distance from the centre but stops at MIN_SCALE: position 0.1
            // gives 0.9, and 0.5 gives 0.85.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float verticalMargin = pageHeight * (1 - scaleFactor) / 2;
            float horizontalMargin = pageWidth * (1 - scaleFactor) / 2;
            // The shrunk page is pulled towards the centre so the gap to its neighbour stays small.
            if (position < 0) {
                // For example, a page 1000 wide and 2000 high at scale 0.9 has margins of 50 and
                // 100, so the shift is 50 - 100 / 2 = 0.
                view.setTranslationX(horizontalMargin - verticalMargin / 2);
            } else {
                view.setTranslationX(-horizontalMargin + verticalMargin / 2);
            }

            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fades in step with the scale, from MIN_ALPHA at MIN_SCALE to opaque at full size.
            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}

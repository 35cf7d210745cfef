/*
 * Draws the normal ImageView content into an offscreen layer and then erases everything outside a
 * circle, so only a round cut of the image reaches the screen. onSizeChanged builds the mask path
 * once for each size, and onDraw reuses that path on every frame. The paint and path are state
 * shared by the two methods, so the path must be built before the first masked draw.
 */
package com.dravavan.dinnercall.helper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * RoundedImageView - ImageView that shows its image cut to a circle, the largest one that fits
 * inside the padding, centred. Used for the profile picture.
 */
public class RoundedImageView extends ImageView {

    /*Clears the pixels outside the circle*/
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /*The area outside the circle, rebuilt when the size changes*/
    private final Path mMaskPath = new Path();

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // CLEAR sets every pixel the path covers to fully transparent, whatever colour the paint
        // has.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 100x80 view with padding 10 on every side gives an 80x60 content box, a
        // centre at (50, 40) and a radius of 30.
        float contentWidth = w - getPaddingLeft() - getPaddingRight();
        float contentHeight = h - getPaddingTop() - getPaddingBottom();

        mMaskPath.reset();
        // If the padding is larger than the view, the smaller side goes negative and max clamps
        // the radius to 0, so the inverse fill then covers and erases the whole view.
        mMaskPath.addCircle(getPaddingLeft() + contentWidth / 2, getPaddingTop() + contentHeight / 2,
                Math.max(0, Math.min(contentWidth, contentHeight) / 2), Path.Direction.CW);
        // Inverse filling covers everything but the circle.
        mMaskPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no drawable, or before layout, there is nothing to mask, so the plain ImageView
        // draw runs without the extra layer.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        // The image is drawn into its own layer so clearing the corners leaves what lies behind
        // the view untouched.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        // Must come after super.onDraw, because the clear only erases pixels already drawn into
        // the layer.
        canvas.drawPath(mMaskPath, mMaskPaint);
        // Restoring composites the layer, with its cleared outside, back onto the view's canvas.
        canvas.restoreToCount(saveCount);
    }
}

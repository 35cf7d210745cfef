package com.dravavan.dinnercall.helper.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SemiCircleProgressBarView extends ImageView {
    private Bitmap mBitmap;
    public Path mClippingPath;
    int x, y;
    private float mPivotX;
    private float mPivotY;

    public SemiCircleProgressBarView(Context context) {
        super(context);
    }

    public SemiCircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call after the image view is laid out and before setClipping, which uses mClippingPath.
     * Before layout, the width and height are 0, so no bitmap is made.
     */
    public void initializeImage(ImageView imageView) {
        mClippingPath = new Path();
        mPivotX = 0;
        mPivotY = 40;
        // The image view's drawable must be a BitmapDrawable, or the cast throws.
        BitmapDrawable myDrawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap myLogo = myDrawable.getBitmap();
        mPivotX = imageView.getLeft();
        mPivotY = imageView.getTop();
        y = imageView.getBottom();
        x = imageView.getRight();
        // scale the image bitmap to the image view's size, if it is known
        if (imageView.getWidth() != 0 && imageView.getHeight() != 0)
            mBitmap = Bitmap.createScaledBitmap(myLogo, imageView.getWidth(), imageView.getHeight(), false);
        else
            mBitmap = null;
    }


    /**
     * Set the progress to a specific value
     */
    public void setClipping(float progress) {
        // progress is a percentage: 25 gives 90 degrees and 100 gives a full circle.
        float sweepAngle = 360.0F * progress / 100.0F;
        mClippingPath.reset();
        RectF oval = new RectF(mPivotX, mPivotY, x, y);
        mClippingPath.moveTo(oval.centerX(), oval.centerY());
        // The arc starts at -90 degrees, which is twelve o'clock, and runs clockwise. Starting and
        // ending at the centre makes a pie wedge.
        mClippingPath.addArc(oval, -90, sweepAngle);
        mClippingPath.lineTo(oval.centerX(), oval.centerY());
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mClippingPath != null) {
            // Clipping is applied after super.onDraw, so it limits only the bitmap drawn below.
            canvas.clipPath(mClippingPath);
            if (mBitmap != null)
                canvas.drawBitmap(mBitmap, mPivotX, mPivotY, null);
        }
    }
}

/*
 * A ProgressBar that draws itself rotated about its centre. The angle comes from the
 * progressbar_rotation attribute when the view is inflated, or from rotate at runtime. onDraw
 * wraps the normal drawing in a canvas save, rotate and restore, so only this view's drawing is
 * turned.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarRotatable extends ProgressBar {
    private float _rotationAngle;

    public ProgressBarRotatable(Context context) {
        this(context, null, 0);
    }

    public ProgressBarRotatable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBarRotatable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if(attrs != null) {
            String namespace = "http://schemas.android.com/apk/res-auto";
            // The attribute is read from the res-auto namespace; if it is absent, the angle
            // defaults to 0 degrees.
            _rotationAngle = attrs.getAttributeFloatValue(namespace, "progressbar_rotation", 0);
        } else {
            _rotationAngle = 0;
        }
    }

    @Override protected synchronized void onDraw(Canvas canvas) {
        // The division is on ints, so a width of 101 gives a pivot of 50, not 50.5.
        float px = getMeasuredWidth() / 2;
        float py = getMeasuredHeight() / 2;
        canvas.save();
        canvas.rotate(_rotationAngle, px, py);
        super.onDraw(canvas);
        // Restoring undoes the rotation so that later drawing on the same canvas is unaffected.
        canvas.restore();
    }

    public void rotate(float rotation) {
        _rotationAngle = rotation;
        // invalidate schedules a redraw so the new angle appears.
        invalidate();
    }
}

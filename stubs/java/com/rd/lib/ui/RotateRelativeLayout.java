// Stand-in for the maker's com.rd.lib.ui.RotateRelativeLayout library view (a replacement written
// for this project, not the original): a RelativeLayout whose content is turned by
// setOrientation(degrees), counter-clockwise, inside the box the layout occupies.
package com.rd.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

public class RotateRelativeLayout extends RelativeLayout {
    private int orientation;

    public RotateRelativeLayout(Context context) {
        super(context);
    }

    /**
     * @param degrees 0, 90, 180 or 270
     */
    public void setOrientation(int degrees) {
        degrees = ((degrees % 360) + 360) % 360;
        if (degrees != orientation) {
            orientation = degrees;
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At 90/270 the content is laid out with width and height swapped
        if (orientation == 90 || orientation == 270) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        if (orientation == 90) {
            canvas.translate(0, getHeight());
        } else if (orientation == 180) {
            canvas.translate(getWidth(), getHeight());
        } else if (orientation == 270) {
            canvas.translate(getWidth(), 0);
        }
        canvas.rotate(-orientation);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}

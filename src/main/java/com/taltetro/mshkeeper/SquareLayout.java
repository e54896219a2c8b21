/*
 * Frame layout that measures itself as a square whose side is the width offered by the parent,
 * ignoring the height offered.
 */
package com.taltetro.mshkeeper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareLayout extends FrameLayout {
    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // getDefaultSize with 0 yields 0 for an unspecified width, otherwise the spec's size; an
        // at-most width of 600 gives 600, then the children are measured at exactly 600 by 600.
        setMeasuredDimension(
                getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));

        int w = getMeasuredWidth();

        // Height follows the width so the layout stays square
        w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);

        super.onMeasure(w, w);
    }
}

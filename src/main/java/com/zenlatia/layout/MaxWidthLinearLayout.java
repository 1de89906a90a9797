/*
 * LinearLayout whose measured size is capped by the android:maxWidth and android:maxHeight
 * attributes. The constructor reads both caps. onMeasure shrinks each incoming measure spec whose
 * size exceeds its cap, keeping the spec's mode, before the normal LinearLayout measurement runs.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenlatia.R;

public class MaxWidthLinearLayout extends LinearLayout {

    /**
     * Integer.MAX_VALUE means no cap, and the cap stays so when the attribute is absent or the
     * one-argument constructor is used.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;

    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MaxWidth);
        mMaxWidth = a.getDimensionPixelSize(R.styleable.MaxWidth_android_maxWidth, Integer.MAX_VALUE);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.MaxWidth_android_maxHeight, Integer.MAX_VALUE);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, with maxWidth 600px an EXACTLY 1080px width spec becomes EXACTLY 600px,
        // while a 480px spec is left as is.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        boolean invalidate = false;

        if (h > mMaxHeight) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, mode);
            invalidate = true;
        }

        if(w > mMaxWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, mode);
            invalidate = true;
        }

        // A redraw is requested only when at least one spec was changed.
        if (invalidate) {
            invalidate();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

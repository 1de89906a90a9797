/*
 * ListView whose width is capped by android:maxWidth. onMeasure replaces a wider width spec with
 * one of the cap size in the same mode, and passes the height spec through unchanged.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

import com.zenlatia.R;

public class MaxWidthListView extends ListView {

    /**
     * Defaults to no cap when the attribute is absent or the one-argument constructor is used.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private Boolean rendered = false;

    public MaxWidthListView(Context context) {
        super(context);
    }

    public MaxWidthListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MaxWidth);
        mMaxWidth = a.getDimensionPixelSize(R.styleable.MaxWidth_android_maxWidth, Integer.MAX_VALUE);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("on measure", "ok");
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // For example, an AT_MOST 1200px spec with a 700px cap becomes AT_MOST 700px.
        if(w > mMaxWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, mode);
            invalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        this.rendered = false;
        super.onDetachedFromWindow();
    }
}

/*
 * A FrameLayout whose width, height, margins and padding can be given as percentages in XML. The
 * attributes are read once at construction; each measure pass turns them into pixels, fixes the
 * measured size and writes margins and padding onto the view.
 */
package com.elnotec.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;

/**
 * Frame layout that can handle percent layout params
 */
public class TeslaFrameLayout extends FrameLayout {

    // percent layout params provided as XML attributes
    private PercentLayoutParams layoutParams = null;

    public TeslaFrameLayout(Context context) {
        super(context);
        init(context, null);
    }

    public TeslaFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TeslaFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /*
     * Init resources
     */
    private void init(Context context, AttributeSet attrs) {
        // get view dimensions in percents
        this.layoutParams = PercentLayoutUtil.readParameters(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A known percent dimension becomes an EXACTLY spec, so children are measured against it.
        // setMeasuredDimension then restates it, and margins and padding are applied after
        // measuring, with effect in the following layout.
        PercentLayoutCalculatedParams params = PercentLayoutUtil.calcParameters(this, layoutParams);
        if (params.hasViewWidth()) widthMeasureSpec = MeasureSpec.makeMeasureSpec(params.viewWidth, MeasureSpec.EXACTLY);
        if (params.hasViewHeight()) heightMeasureSpec = MeasureSpec.makeMeasureSpec(params.viewHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(
                (params.hasViewWidth() ? params.viewWidth : getMeasuredWidth()),
                (params.hasViewHeight() ? params.viewHeight : getMeasuredHeight()));
        PercentLayoutUtil.setMargins(getLayoutParams(), params);
        PercentLayoutUtil.setPadding(this, params);
    }

}

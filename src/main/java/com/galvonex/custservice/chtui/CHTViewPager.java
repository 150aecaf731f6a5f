/*
 * A ViewPager subclass whose onDetachedFromWindow catches and ignores any IllegalArgumentException
 * thrown by ViewPager's own detach handling. Its public constructors only pass their arguments
 * through to ViewPager.
 */
package com.galvonex.custservice.chtui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class CHTViewPager extends ViewPager {

    @Override
    public void onDetachedFromWindow() {
        try
        {
            super.onDetachedFromWindow();
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    protected CHTViewPager() {
        super(null, null);
    }

    public CHTViewPager(Context context) {
        super(context);
    }

    public CHTViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

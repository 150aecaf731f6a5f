package com.galvonex.custservice.chtui;

import androidx.viewpager.widget.ViewPager;

public class CHTViewPager extends ViewPager {

    @Override
    public void onDetachedFromWindow() {
        // Swallows IllegalArgumentException from ViewPager's detach, so removing the pager never
        // propagates it.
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
}

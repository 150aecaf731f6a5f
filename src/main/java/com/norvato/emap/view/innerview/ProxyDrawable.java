/*
 * Forwards drawing, bounds, alpha and colour filter to a wrapped drawable, and reports that
 * drawable's size and opacity. A null target is allowed and makes the proxy draw nothing.
 */
package com.norvato.emap.view.innerview;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A drawable that draws another one (the proxy target) and passes its settings on to it. */
public class ProxyDrawable extends Drawable {
	private final Drawable target;

	public ProxyDrawable(Drawable target) {
		this.target = target;
	}

	@Override
	public void draw(Canvas canvas) {
		if (target != null)
			target.draw(canvas);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// Bounds are pushed to the target on each change, so it draws in the proxy's rectangle.
		if (target != null)
			target.setBounds(bounds);
	}

	@Override
	public int getIntrinsicWidth() {
		// -1 means no intrinsic size when there is no target.
		return target == null ? -1 : target.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return target == null ? -1 : target.getIntrinsicHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		if (target != null)
			target.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (target != null)
			target.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return target == null ? PixelFormat.TRANSPARENT : target.getOpacity();
	}
}

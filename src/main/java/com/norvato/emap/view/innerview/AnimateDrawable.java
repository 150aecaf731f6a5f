/*
 * A single Transformation is reused for every draw, and the canvas state is saved and restored
 * around it, so the animated matrix applies only to the wrapped drawable.
 */
package com.norvato.emap.view.innerview;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.AnimationUtils;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/** Draws a drawable moved by an animation: each draw applies the animation's transformation at the current time. */
public class AnimateDrawable extends ProxyDrawable {
	private final Animation animation;
	private final Transformation transformation = new Transformation();

	public AnimateDrawable(Drawable target, Animation animation) {
		super(target);
		this.animation = animation;
	}

	@Override
	public void draw(Canvas canvas) {
		int saved = canvas.save();
		if (animation != null) {
			// The animation is sized once, from the bounds at the first draw, with a parent size
			// of 0 by 0.
			if (!animation.isInitialized())
				animation.initialize(getBounds().width(), getBounds().height(), 0, 0);
			transformation.clear();
			animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
			canvas.concat(transformation.getMatrix());
		}
		super.draw(canvas);
		// Restoring to the saved count undoes the concat for anything drawn later on the same
		// canvas.
		canvas.restoreToCount(saved);
	}
}

/*
 * Single callback receiving the touched GeoFeatureView along with the raw MotionEvent.
 */
package com.norvato.emap.view;

import android.view.MotionEvent;

public interface OnGeoTouchListener {
	public void onTouch(GeoFeatureView geoFeatureView,MotionEvent ev);
}

/*
 * Declares three click callbacks, each receiving the GeoFeatureView involved: general, icon and
 * dialog.
 */
package com.norvato.emap.view;

public interface OnGeoClickListener {
	public void onClick(GeoFeatureView geoFeatureView);
	public void onIconClick(GeoFeatureView geoFeatureView);
	public void onDialogClick(GeoFeatureView geoFeatureView);
}

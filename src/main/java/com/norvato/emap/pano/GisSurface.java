/*
 * Hosts the GIS overlay on a SurfaceView, giving it the system sensor manager and the view's
 * holder. setGISData creates the overlay and applies a fixed camera model of sensor size, focal
 * length, camera height and focus point. Each surface size change reapplies the same camera model
 * and draws once.
 */
package com.norvato.emap.pano;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norvato.emap.sdo.GeoObjFolder;

public class GisSurface extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "PANO COMPASS";
	private float currentAngle = 0;
	private SurfaceHolder mHolder = getHolder();

	private SensorManager mSensorManager;
	private GISOverlayer gisOverlay;

	public GisSurface(Context context) {
		super(context);
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		// This manager is handed to each overlay so it can register for orientation updates.
		mSensorManager = (SensorManager)getContext().getSystemService(getContext().SENSOR_SERVICE);
	}

	public GisSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSensorManager = (SensorManager)getContext().getSystemService(getContext().SENSOR_SERVICE);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Nothing is drawn until setGISData has created an overlay; the camera values match those in
	 * setGISData.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int surfaceHeight) {
		if (gisOverlay != null) {
			double ccd_x_size = 2.36e-2;// m
			double ccd_y_size = 1.58e-2;// m
			gisOverlay.setSensorDim(ccd_x_size, ccd_y_size);
			double cameraHeight = 1.6;
			double focalLength = 3.5e-2;// m
			double[] sensor_size = { ccd_x_size, ccd_y_size };
			double[] focusCoord = { 302825.709229427, cameraHeight, 2770553.98093622 };
			gisOverlay.setIntrict(focalLength, sensor_size, focusCoord);
			gisOverlay.doDraw();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		gisOverlay = null;
		if (gisOverlay != null) {
			gisOverlay.release();
		}
	}

	public void setGISData(GeoObjFolder roadFolder, GeoObjFolder poiFolder,
			GeoObjFolder buildingFolder) {
		// Each call builds a new overlay, which registers another orientation listener with the
		// same sensor manager.
		gisOverlay = new GISOverlayer(mSensorManager, mHolder, roadFolder, poiFolder, buildingFolder);

		double ccd_x_size = 2.36e-2;// m
		double ccd_y_size = 1.58e-2;// m
		gisOverlay.setSensorDim(ccd_x_size, ccd_y_size);
		double cameraHeight = 1.6;
		double focalLength = 3.5e-2;// m
		double[] sensor_size = { ccd_x_size, ccd_y_size };
		double[] focusCoord = { 302825.709229427, cameraHeight, 2770553.98093622 };
		gisOverlay.setIntrict(focalLength, sensor_size, focusCoord);
	}
}

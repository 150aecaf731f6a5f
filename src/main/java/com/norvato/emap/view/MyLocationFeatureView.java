/*
 * A map feature view that shows the device's own position and heading on its parent MapView.
 * onLocationChanged replaces the feature geometry with a longitude/latitude point and asks the
 * parent to reposition the view. onSensorChanged stores the first sensor value as a heading angle,
 * except while the parent is in rotate mode. onDraw paints the icon, optionally with a name
 * bubble. When _openEclipse is set it adds a translucent circle, a heading wedge and an outline
 * ring around the icon. initGeoFeatureView creates every Paint that onDraw and the pie setters
 * use, so it must have run before either of them.
 */
package com.norvato.emap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.AttributeSet;

import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.geometry.GeoPoint;

public class MyLocationFeatureView extends GeoFeatureView implements SensorEventListener, LocationListener {

	public MyLocationFeatureView(Context context, AttributeSet att, GeoFeature geoFeature, boolean pinCenter) {
		super(context, att, geoFeature, pinCenter);
	}

	public MyLocationFeatureView(Context context, AttributeSet attset, boolean pinCenter) {
		super(context, attset, pinCenter);
	}

	public MyLocationFeatureView(Context context, GeoFeature geoFeature, boolean pinCenter) {
		super(context, geoFeature, pinCenter);
	}

	public MyLocationFeatureView(Context context, boolean pinCenter) {
		super(context, pinCenter);
	}
	
	/**
	 * Heading in degrees, as drawArc expects; it stays 0 until the first sensor event and is read
	 * only when the map is not in rotate mode.
	 */
	private float currentAngle = 0.0f; 
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		MapView mapView = ((MapView)getParent()); 
		if (mapView != null) { 
			// When the map rotates itself, the wedge is drawn at a fixed upward angle, so the
			// heading is neither stored nor redrawn.
			if (!mapView.getRotateMapMode()) { 
				currentAngle = event.values[0]; 
				invalidate(); 
			}
		} 
	}

	@Override
	public void onLocationChanged(Location location) {
		// A null location is ignored and the previous position is kept.
		if (location != null) {
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			// GeoPoint takes x first, so longitude is x and latitude is y.
			GeoPoint geoPoint = new GeoPoint(longitude,latitude);  
			mFeature.setGeometry(geoPoint);
			// Runs after setGeometry so that it reads the new point rather than the old one.
			super.initPOIXYData();
			MapView mapView = ((MapView)getParent());
			if (mapView != null) {
				mapView.setMyLFView();
				this.invalidate();
				// A second redraw follows 100 ms later, in addition to the immediate invalidate.
				this.postInvalidateDelayed(100);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The ring's stroke width is read once here and used to inset the ring rectangles in the
		// no-dialog branch.
		float arcPaintStrokeWidth = mArcPaint.getStrokeWidth();
		MapView mapView = ((MapView)getParent()); 
		if (_showDialog) {
			String[] attrNames = {"NAME"};
			// Right-aligns the check-info bitmap inside the dialog, inset by half the text size,
			// and centres it vertically in the dialog height minus 16 px.
			float checkinfoLeft = mDialogW - mCheckInfo.getWidth() - textSize / 2; 
			float checkinfoTop = (mDialogH - 16 - mCheckInfo.getHeight()) / 2; 
			
			if(!_openEclipse) {
				canvas.drawBitmap(mDialog, 0, 0, mDialogPaint);
				if (this.isClickable() && this.isInTouchMode()) { 
					canvas.drawBitmap(mCheckInfo, checkinfoLeft, checkinfoTop, mCheckInfoPaint);
				} 
				
				for (int i = 0 ; i < attrNames.length ; i++){
					// The baseline centres the text in the top (mDialogH - 24) band. For example,
					// with mDialogH 80 and textSize 20: 80 - 24 - (56 - 20) / 2 = 38.
					canvas.drawText(mFeature.getAttributeValue(attrNames[i]),textSize,mDialogH-24-(mDialogH-24-textSize)/2,mTextPaint);
				}
				canvas.drawBitmap(mIcon, mDialogWh-mIconWh, mDialogH, mIconPaint);
			}else {
				// The centre is pushed far enough right and down that the circle, the icon and the
				// dialog above it all get non-negative coordinates. For example, with mIconWh 20,
				// radiusP 50 and mDialogWh 60, offX is 60; with mIconHh 30 and mDialogH 80, offY
				// is max(50, 110) = 110.
				int offX = Math.max(Math.max(mIconWh, radiusP), mDialogWh); 
				int offY = Math.max(Math.max(mIconHh, radiusP), mDialogH + mIconHh); 
				
				canvas.drawCircle(offX, offY, radiusP, mCirclePaint); 
				 
				if (mapView.getRotateMapMode()) { 
					// Canvas angles run clockwise from 3 o'clock, so a 60° sweep starting at -120
					// is centred on -90, which points straight up.
					canvas.drawArc(new RectF(offX - radiusP, offY - radiusP, offX + radiusP, offY + radiusP), -120, 60,true, mPiePaint); 
					canvas.drawArc(new RectF(offX - radiusP, offY - radiusP, offX + radiusP, offY + radiusP), 0, 360,true, mArcPaint); 
				} else { 
					// Subtracting 120 keeps a heading of 0 pointing up; for example, a heading of
					// 90 gives a sweep from -30 to 30, centred on 3 o'clock.
					canvas.drawArc(new RectF(offX - radiusP, offY - radiusP, offX + radiusP, offY + radiusP), currentAngle - 120, 60,true, mPiePaint); 
					canvas.drawArc(new RectF(offX - radiusP, offY - radiusP, offX + radiusP, offY + radiusP), 0, 360,true, mArcPaint); 
				}
				canvas.drawBitmap(mDialog, offX - mDialogWh, offY - mDialogH - mIconHh, mDialogPaint); 
				if (this.isClickable() && this.isInTouchMode()) { 
					canvas.drawBitmap(mCheckInfo, offX - mDialogWh + checkinfoLeft, offY - mDialogH - mIconHh + checkinfoTop, mDialogPaint); 
				}
				for (int i = 0 ; i < attrNames.length ; i++){
					canvas.drawText(mFeature.getAttributeValue(attrNames[i].toUpperCase()),offX-mDialogWh+textSize,offY-mIconHh-24-(mDialogH-24-textSize)/2,mTextPaint);
				}
				canvas.drawBitmap(mIcon, offX - mIconWh, offY - mIconHh, mIconPaint); 
			}
		} else {
			if(!_openEclipse) {
				canvas.drawBitmap(mIcon, 0, 0, mIconPaint);
			}else {
				// Without a dialog, the centre only needs to clear the icon and the circle radius.
				int offX = Math.max(mIconWh, radiusP); 
				int offY = Math.max(mIconHh, radiusP); 
				
				canvas.drawCircle(offX, offY, radiusP, mCirclePaint); 
				 
				if (mapView.getRotateMapMode()) { 
					// Insetting the rectangle by the stroke width keeps the stroked ring inside
					// radiusP.
					canvas.drawArc(new RectF(offX - radiusP + arcPaintStrokeWidth, offY - radiusP + arcPaintStrokeWidth, offX + radiusP - arcPaintStrokeWidth, offY + radiusP - arcPaintStrokeWidth), -120, 60,true, mPiePaint); 
					canvas.drawArc(new RectF(offX - radiusP + arcPaintStrokeWidth, offY - radiusP + arcPaintStrokeWidth, offX + radiusP - arcPaintStrokeWidth, offY + radiusP - arcPaintStrokeWidth), 0, 360,true, mArcPaint); 
				} else { 
					canvas.drawArc(new RectF(offX - radiusP + arcPaintStrokeWidth, offY - radiusP + arcPaintStrokeWidth, offX + radiusP - arcPaintStrokeWidth, offY + radiusP - arcPaintStrokeWidth), currentAngle - 120, 60,true, mPiePaint); 
					canvas.drawArc(new RectF(offX - radiusP + arcPaintStrokeWidth, offY - radiusP + arcPaintStrokeWidth, offX + radiusP - arcPaintStrokeWidth, offY + radiusP - arcPaintStrokeWidth), 0, 360,true, mArcPaint); 
				} 
				canvas.drawBitmap(mIcon, offX - mIconWh, offY - mIconHh, mIconPaint); 
			}
		}
	}

	/**
	 * The circle, ring and wedge share one colour but use rising alpha values of 100, 120 and 150,
	 * so the wedge is the most opaque.
	 */
	@Override
	protected void initGeoFeatureView() {
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(20);
		mTextPaint.setColor(Color.WHITE);

		mIconPaint = new Paint(); 
		mIconPaint.setAntiAlias(true); 
		
		mDialogPaint = new Paint(); 
		mDialogPaint.setAntiAlias(true); 
		mDialogPaint.setAlpha(220); 
		
		mCirclePaint = new Paint(); 
		mCirclePaint.setAntiAlias(true); 
		mCirclePaint.setColor(Color.rgb(133, 153, 31));
 		mCirclePaint.setAlpha(100); 
 		
 		mArcPaint = new Paint(); 
		mArcPaint.setAntiAlias(true); 
		mArcPaint.setColor(Color.rgb(133, 153, 31)); 
		mArcPaint.setAlpha(120); 
		mArcPaint.setStyle(Paint.Style.STROKE); 
		mArcPaint.setStrokeWidth(1); 
		
		mPiePaint = new Paint(); 
		mPiePaint.setAntiAlias(true); 
		mPiePaint.setColor(Color.rgb(133, 153, 31));
		mPiePaint.setStyle(Paint.Style.FILL);
 		mPiePaint.setAlpha(150); 
 		
 		mCheckInfoPaint = new Paint();
		mCheckInfoPaint.setAntiAlias(true); 
		
		// The dialog layout offsets in onDraw are derived from this value, which is the 20 px set
		// above.
		textSize = mTextPaint.getTextSize();
		
	}
	
	protected Paint mPiePaint; 
	
	/**
	 * Alpha is in Paint's 0–255 range; setPieColor keeps whatever alpha is set here.
	 */
	public void setPieAlpha(int alpha){
		mPiePaint.setAlpha(alpha);
		invalidate();
	}
	
	public void setPieColor(int color){
		// Only the RGB parts of the argument are used, and the current alpha is kept. For example,
		// with alpha 150, passing 0x80FF0000 yields 0x96FF0000.
		mPiePaint.setColor(Color.argb(mPiePaint.getAlpha(), Color.red(color), Color.green(color), Color.blue(color)));
		invalidate();
	}

}

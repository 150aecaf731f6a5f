package com.norvato.emap.view.innerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.galvonex.custservice.R;
import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.coord.CoordTransformation;
import com.norvato.emap.sdo.geometry.Eclipse;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.SRID;
import com.norvato.emap.view.MapView;

/**
 * Draws a filled circle around a point feature. The view is a square of side 2×radius whose
 * top-left is the center minus the radius, so the circle sits on the feature.
 */
public class CircleView extends View {

	// default images and icon setting variables as android-View object
	private Bitmap mIcon = BitmapFactory.decodeResource(getResources(), R.drawable.border);

	// basic geometry setting based on CHT process array
	private Eclipse eclipse;
	private boolean _openEclipse;
	private GeoFeature mFeature;

	// canvas-paint object setting variables
	private Paint mCircle;
	
	/**
	 * @param context : get map-view and draw area
	 * @param geoFeature : for regular data of feature
	 * @param defaultRadius : initial radius of the eclipse
	 */
	public CircleView(Context context, GeoFeature geoFeature, int defaultRadius) {
		super(context);

		// initialize data member of object-CircleView
		mFeature = geoFeature;
		// The feature's geometry must be a GeoPoint, or the cast throws ClassCastException.
		GeoPoint mPoint = (GeoPoint) mFeature.getGeometry();
		// The center is kept as TWD97 longitude/latitude and converted when used; the radius is in
		// screen pixels.
		eclipse = new Eclipse(mPoint.getX(), mPoint.getY(), defaultRadius);
		_openEclipse = true;	// default value
		
		this.initCircleView();
	}
	
	public void initCircleView (){
		// draw object initial as Paint
		mCircle = new Paint();
		mCircle.setAntiAlias(true);
		mCircle.setColor(Color.GRAY);
		// Alpha comes after setColor, which would otherwise reset it.
		mCircle.setAlpha(100);
	}	// end method of initCircleView

	public void setShowEclipse (boolean showEclipse){
		
		this._openEclipse = showEclipse;
		
		this.invalidate(); // redraw the view
	}
	
	public boolean getShowEclipseFlag() {
		return this._openEclipse;
	}

	public void setEclipseRadius (int newRadius){
		this.eclipse.setRadius(newRadius);
		invalidate();
	}
	
	public int[] getCViewXYinScrn(){
		// return center point of the eclipse in screen
		//=== coordinate translate
		// geo coord --> CHT coord
		double[] TM2XY = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, this.eclipse.x, this.eclipse.y); 
		// MapView(activity parent) original view to CHT coordinate transfer
		int[] ScrnXY = ((MapView) this.getParent()).TransReal2Screen(TM2XY[0], TM2XY[1]);
		return ScrnXY;
	}//end method of getCViewXYinScrn
	
	public int[] getCViewXYinScrnAdjust(){
		// return drawing original point adjust with largest radius
		int[] ScrnXY = this.getCViewXYinScrn();
		int[] adjustXY = new int[2];
		// E.g. center (200, 150) and radius 30 give top-left (170, 120) and size 60.
		adjustXY[0] = ScrnXY[0] - eclipse.radius;
		adjustXY[1] = ScrnXY[1] - eclipse.radius;
		return adjustXY;
	}//end method of getCViewXYinScrnAdjust
	
	public int getCViewSize() {
		// return width and height of both x and y axis is using same variable
		// extend with largest radius
		return 2 * eclipse.radius;
	}//end method of getCViewSize
 	
	public void setVisibility (boolean showCView){
		if (showCView){
			this.setVisibility(VISIBLE);
		}
		else {
			this.setVisibility(INVISIBLE);
		}
	}//end method of setVisibility
	
	public void setEclipseAlpha(int neededAlpha){
		this.mCircle.setAlpha(neededAlpha);
		invalidate();
	}	// end method
	public void setEclipseColor(int neededColor){
		// setColor replaces the alpha too, overriding any earlier setEclipseAlpha.
		this.mCircle.setColor(neededColor);
		invalidate();
	}	// end method
	

 /* === PAGE BOUNDARY OF METHOD === */


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A center at (radius, radius) in view coordinates fills the square given by getCViewSize.
		if (_openEclipse) {
			canvas.drawCircle(eclipse.radius, eclipse.radius,
					eclipse.radius, mCircle);
		}

	}//end onDraw method
}//end class of CircleView

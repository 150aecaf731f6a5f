/*
 * Draws one GeoFeature on a MapView parent as an icon, with an optional dialog bitmap above it
 * (attribute text and a check-info badge) and an optional filled circle, the "eclipse", whose
 * radius is given in meters. The location is kept in three forms: LLXY (lon/lat), TM2XY (projected
 * through CoordTransformation) and ScrnXY (screen pixels from the parent's TransReal2Screen).
 * getGFViewWidth, getGFViewHeight and getGFViewXYinScrnAdjust give the size and position for the
 * parent's layout, and onDraw and setDownEvent use the same geometry so that taps match what is
 * drawn. onTouchEvent classifies each touch, notifies the OnGeoClickListeners and passes misses to
 * the parent. With fade-out enabled, two Timers post to Handlers that hide the dialog 5 s after an
 * icon click, lowering its alpha by 10 every 100 ms.
 */
package com.norvato.emap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.coord.CoordTransformation;
import com.norvato.emap.sdo.geometry.Eclipse;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.SRID;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The icon class of POIs and EOs that shown on mapview.  
 *
 */
public class GeoFeatureView extends View {
	/**
	 * Selects the asset names, the dialog text layout and the width tiers. No method here assigns
	 * it after initialisation, so every branch that tests for another layout is reached only if
	 * this initialiser changes.
	 */
	private GeoFeatureViewLayout GFVLayout = GeoFeatureViewLayout.MobileLife;
	/**
	 * When false, getGFViewXYinScrnAdjust lifts the anchor by half the icon height. The icon then
	 * spans from mIconH above the location down to the location, so its bottom edge marks the
	 * point. When true, the icon is centred on the point.
	 */
	private boolean _pinCenter;
	/**
	 * Rewritten as a side effect by TransMeter2Pixel and getGFViewXYinScrnAdjust at the parent's
	 * current scale.
	 */
	protected int[] ScrnXY;
	/**
	 * LLXY holds [lon, lat] and TM2XY the projected [x, y]. The getters return these arrays
	 * themselves, not copies.
	 */
	protected double[] LLXY, TM2XY; //point data type
	protected GeoFeature mFeature;
	/**
	 * Copied from mTextPaint in initGeoFeatureView (20). It serves as the text inset and as the
	 * per-character unit of the width estimate.
	 */
	protected float textSize;	
	protected Bitmap mIcon;         
	/**
	 * The "h" fields are halves by integer division, so an icon 33 wide gives mIconWh 16. radiusP
	 * is the eclipse radius in pixels and diaP is twice that.
	 */
	protected int mIconW, mIconH, mIconWh, mIconHh, mDialogW, mDialogH, mDialogWh, diaP, radiusP;	
	protected Paint mIconPaint, mDialogPaint, mTextPaint;
	
	/**
	 * Checking the flag to show the dialog. The view finds out the click position, 
	 * for the icon of POI in the dialog, for the information given in the dialog, 
	 * or for the POI in the mapview.
	 */
	protected 	boolean	_showDialog;
	/**
	 * Replaced by setFeatureDialog with a wider bitmap when the feature name needs more room.
	 */
	protected Bitmap mDialog;
			
	/**
	 * Click the GeoFeatureView or not.
	 */
	protected 
	boolean _downAtIcon, _downAtDialog;
		
	/**
	 * The fade out state of the dialog once it gets focus. 
	 */
	protected boolean  _dialogFadeOut;
	
	/**
	 * The badge is drawn, and swapped to its pressed image, only while this is true and at least
	 * one listener is registered.
	 */
	private boolean _checkInfoVisibility;
	protected Bitmap mCheckInfo;   //"checkinfo.png"
	protected Paint mCheckInfoPaint;
	
	private float currentAngle, pastAngle;
	
	/**
	 * Receives messages from DisappearTask, so the view is changed on this Handler's thread and
	 * not on the Timer thread. Message 0 means the dialog is still shown after the delay: the
	 * one-shot disappear task is cancelled and the fade task starts at once, repeating every 100
	 * ms. Message 1 means the dialog was already hidden, so all pending work is cancelled.
	 */
	private Handler disappearHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
					if (mDisappearTask !=null) mDisappearTask.cancel();
					disappearTimer.purge();
					if (mFadeTask !=null)
						fadeTimer.scheduleAtFixedRate(mFadeTask, 0, 100);
				break;
			case 1:
				cancelAllTaskAndTimer(GeoFeatureView.this);
				break;
		}
		};
	};
	
	/**
	 * Message 0 lowers the dialog alpha by 10. Message 1 hides the dialog, sets its alpha to 0,
	 * asks the parent to lay out again and stops the fade task. Starting from 220, 21 steps reach
	 * 10, and the next tick sends 1, so the fade lasts about 2.2 s.
	 */
	private Handler fadeHandler = new Handler(){
		public void handleMessage(Message msg) {
			GeoFeatureView gfv = GeoFeatureView.this;
			switch (msg.what) {
			case 0:
				setDialogAlpha(mDialogPaint.getAlpha()-10);
				break;
			case 1:
				setDialogAlpha(0);
				setShowDialogFlag(false);
				if (gfv.getParent()!=null)
					((MapView)gfv.getParent()).setGFViewParam();
				if (mFadeTask !=null) mFadeTask.cancel();
				fadeTimer.purge();
				break;
		}
		};
	};
			
	/*
	 * The flag shows whether this GeoFeatureView is shown at center of screen or not.
	 */
	protected boolean _inScrnCenter;
	/**
	 * Runs on the Timer's background thread, so it only posts to disappearHandler. Which message
	 * it posts depends on whether the dialog is still shown when the 5 s delay ends.
	 */
	private class DisappearTask extends TimerTask {
		public void run() {
			if (_showDialog) disappearHandler.sendEmptyMessage(0);
			else  disappearHandler.sendEmptyMessage(1);
		}
	}	
	/**
	 * Alpha values above 10 keep fading. At 10 or below, the dialog is hidden instead of dropping
	 * to a lower alpha.
	 */
	private class FadeTask extends TimerTask {
        public void run() {
        	if (10< mDialogPaint.getAlpha())
        		fadeHandler.sendEmptyMessage(0);
        	else
        		fadeHandler.sendEmptyMessage(1);
        }
    }
	
	/**
	 * A cancelled java.util.Timer cannot schedule again. onDetachedFromWindow cancels both timers
	 * and sets _timersCancelled, and onAttachedToWindow then builds fresh ones.
	 */
	private Timer disappearTimer;
	private Timer fadeTimer;
	private boolean _timersCancelled;
	private DisappearTask mDisappearTask;
	private FadeTask mFadeTask;
		
	/**
	 * Created by openEclipse. closeEclipse only clears _openEclipse, so the object and its radius
	 * survive a close.
	 */
	protected Eclipse mEclipse; 	
	protected boolean _openEclipse;
	protected Paint mCirclePaint, mArcPaint;
		
	/**
	 * add does not check for duplicates, so a listener added twice is called twice per click.
	 * removeGeoClickListener drops every equal entry.
	 */
	protected ArrayList<OnGeoClickListener> mGClickListenerList = new ArrayList<OnGeoClickListener>();
	
	/**
	 * The constructor of GeoFeatureView by default.
	 * @param context
	 * @param pinCenter
	 */
	public GeoFeatureView(Context context, boolean pinCenter) {
		// This constructor loads "androidmarker.png", while the others load "android.png". It sets
		// no feature, so LLXY and TM2XY stay null until setGeoFeature or
		// updateLocation(GeoFeature) supplies one.
		super(context);
		// The size reads below need all three decodes to have produced bitmaps.
		// BitmapFactory.decodeStream returns null for undecodable data, and a missing asset only
		// reaches the log here.
		try {
			InputStream is = context.getAssets().open("androidmarker.png");
			mIcon = BitmapFactory.decodeStream(is);
			is.close();

			InputStream is2;
			InputStream is3;
			// The dialog and badge images come in a pair per layout, and the dialog image is
			// swapped later by setFeatureDialog.
			if (GFVLayout==GeoFeatureViewLayout.MobileLife){
				is2 = context.getAssets().open("msg1_1s.png");
				is3 = context.getAssets().open("checkinfo.png");
			}else{
				is2 = context.getAssets().open("m_msg1_1l.png");
				is3 = context.getAssets().open("m_checkinfo.png");
			}
			mDialog = BitmapFactory.decodeStream(is2);
			mCheckInfo = BitmapFactory.decodeStream(is3);
			is2.close();
			is3.close();
		} catch (IOException e) {
			Log.d("Not Found", "could not found androidmarker.png in asset folder");
		}
		
		mEclipse = null;
		_showDialog = false;
		_openEclipse = false;
		_downAtIcon = false;
		_downAtDialog = false;
		_dialogFadeOut = false;
		_inScrnCenter = false;
		_pinCenter = pinCenter;
		_checkInfoVisibility = true;
						
		// The cached sizes and halves are used by every layout, hit-test and drawing calculation,
		// so they must be refreshed whenever mIcon or mDialog is replaced.
		mIconW = mIcon.getWidth();
		mIconH = mIcon.getHeight();
		mDialogW = mDialog.getWidth();
		mDialogH = mDialog.getHeight();
		mIconWh = mIconW/2;
		mIconHh = mIconH/2;
		mDialogWh = mDialogW/2;
		
		
		currentAngle =0;
		pastAngle = 0;
				
		// Creates the paints and textSize, which getGFViewWidth and onDraw read.
		initGeoFeatureView();
			
		// Each java.util.Timer starts its own background thread.
		disappearTimer = new Timer();
        fadeTimer = new Timer();
	}
	
	/**
	 * The constructor of GeoFeatureView.
	 * @param context
	 * @param geoFeature
	 * @param pinCenter
	 */
	public GeoFeatureView(Context context, GeoFeature geoFeature, boolean pinCenter) {
		super(context);

		try {
			InputStream is = context.getAssets().open("android.png");
			mIcon = BitmapFactory.decodeStream(is);
			is.close();

			InputStream is2;
			InputStream is3;
			if (GFVLayout==GeoFeatureViewLayout.MobileLife){
				is2 = context.getAssets().open("msg1_1s.png");
				is3 = context.getAssets().open("checkinfo.png");
			}else{
				is2 = context.getAssets().open("m_msg1_1l.png");
				is3 = context.getAssets().open("m_checkinfo.png");
			}
			mDialog = BitmapFactory.decodeStream(is2);
			mCheckInfo = BitmapFactory.decodeStream(is3);
			is2.close();
			is3.close();
		} catch (IOException e) {
			Log.d("Not Found", "could not found androidmarker.png in asset folder");
		}
		
		// mFeature must be non-null and its geometry a GeoPoint, because initPOIXYData casts it
		// without checking.
		mFeature = geoFeature;
		mEclipse = null;
		_showDialog = false;
		_openEclipse = false;
		_downAtIcon = false;
		_downAtDialog = false;
		_dialogFadeOut = false;
		_inScrnCenter = false;
		_pinCenter = pinCenter;
		_checkInfoVisibility = true;
		
		mIconW = mIcon.getWidth();
		mIconH = mIcon.getHeight();
		mDialogW = mDialog.getWidth();
		mDialogH = mDialog.getHeight();
		mIconWh = mIconW/2;
		mIconHh = mIconH/2;
		mDialogWh = mDialogW/2;
		
		currentAngle =0;
		pastAngle = 0;

		initGeoFeatureView();		
		initPOIXYData();
		disappearTimer = new Timer();
        fadeTimer = new Timer();
	}

	/**
	 * Same setup as the feature-less constructor but passes XML attributes to View, and loads
	 * "android.png" as the icon.
	 */
	public GeoFeatureView(Context context, AttributeSet att, boolean pinCenter) {
		super(context, att);
		try {
			InputStream is = context.getAssets().open("android.png");
			mIcon = BitmapFactory.decodeStream(is);
			is.close();

			InputStream is2;
			InputStream is3;
			if (GFVLayout==GeoFeatureViewLayout.MobileLife){
				is2 = context.getAssets().open("msg1_1s.png");
				is3 = context.getAssets().open("checkinfo.png");
			}else{
				is2 = context.getAssets().open("m_msg1_1l.png");
				is3 = context.getAssets().open("m_checkinfo.png");
			}
			mDialog = BitmapFactory.decodeStream(is2);
			mCheckInfo = BitmapFactory.decodeStream(is3);
			is2.close();
			is3.close();
		} catch (IOException e) {
			Log.d("Not Found", "could not found androidmarker.png in asset folder");
		}
		
		mEclipse = null;
		_showDialog = false;
		_openEclipse = false;
		_downAtIcon = false;
		_downAtDialog = false;
		_dialogFadeOut = false;
		_inScrnCenter = false;
		_pinCenter = pinCenter;
		_checkInfoVisibility = true;
		
		mIconW = mIcon.getWidth();
		mIconH = mIcon.getHeight();
		mDialogW = mDialog.getWidth();
		mDialogH = mDialog.getHeight();
		mIconWh = mIconW/2;
		mIconHh = mIconH/2;
		mDialogWh = mDialogW/2;

		currentAngle =0;
		pastAngle = 0;

		initGeoFeatureView();			
		disappearTimer = new Timer();
        fadeTimer = new Timer();
	}

	/**
	 * Same as the feature constructor, with XML attributes passed to View.
	 */
	public GeoFeatureView(Context context, AttributeSet attset, GeoFeature geoFeature, boolean pinCenter) {
		super(context, attset);
		try {
			InputStream is = context.getAssets().open("android.png");
			mIcon = BitmapFactory.decodeStream(is);
			is.close();

			InputStream is2;
			InputStream is3;
			if (GFVLayout==GeoFeatureViewLayout.MobileLife){
				is2 = context.getAssets().open("msg1_1s.png");
				is3 = context.getAssets().open("checkinfo.png");
			}else{
				is2 = context.getAssets().open("m_msg1_1l.png");
				is3 = context.getAssets().open("m_checkinfo.png");
			}
			mDialog = BitmapFactory.decodeStream(is2);
			mCheckInfo = BitmapFactory.decodeStream(is3);
			is2.close();
			is3.close();
		} catch (IOException e) {
			Log.d("Not Found", "could not found androidmarker.png in asset folder");
		}

		mFeature = geoFeature;
		mEclipse = null;
		_showDialog = false;
		_openEclipse = false;
		_downAtIcon = false;
		_downAtDialog = false;
		_dialogFadeOut = false;
		_inScrnCenter = false;
		_pinCenter = pinCenter;
		_checkInfoVisibility = true;

		mIconW = mIcon.getWidth();
		mIconH = mIcon.getHeight();
		mDialogW = mDialog.getWidth();
		mDialogH = mDialog.getHeight();
		mIconWh = mIconW/2;
		mIconHh = mIconH/2;
		mDialogWh = mDialogW/2;

		currentAngle =0;
		pastAngle = 0;

		initGeoFeatureView();		
		initPOIXYData();
		disappearTimer = new Timer();
		fadeTimer = new Timer();
	}	

	/**
	 * The previous icon is recycled, so a caller must not draw it again. The new bitmap is
	 * recycled in turn if it is replaced later. Nothing is invalidated, so the new size reaches
	 * the layout only on the next size query.
	 */
	public void setFeatureIcon(Bitmap icon){
		if(mIcon !=null){
			mIcon.recycle();
			mIcon = null;
		}
		mIcon = icon;

		mIconW = mIcon.getWidth();
		mIconH = mIcon.getHeight();
		mIconWh = mIconW/2;
		mIconHh = mIconH/2;
	}

	protected void initGeoFeatureView(){
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(20);
		mTextPaint.setColor(Color.WHITE);

		mIconPaint = new Paint();
		mIconPaint.setAntiAlias(true);

		mDialogPaint = new Paint();
		mDialogPaint.setAntiAlias(true);
		// 220 is the starting alpha for the fade, and onTouchEvent restores it on every icon
		// click.
		mDialogPaint.setAlpha(220);
			
		mCirclePaint = new Paint();
		mCirclePaint.setAntiAlias(true);
		// Color.rgb sets alpha to 255, so the alpha must be applied after the colour.
		mCirclePaint.setColor(Color.rgb(133, 153, 31));

		mCirclePaint.setAlpha(100);

		mArcPaint  = new Paint();
		mArcPaint.setAntiAlias(true);
		mArcPaint.setColor(Color.rgb(133, 153, 31));
		mArcPaint.setAlpha(120);
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setStrokeWidth(1);

		mCheckInfoPaint = new Paint();
		mCheckInfoPaint.setAntiAlias(true);
		textSize = mTextPaint.getTextSize();
	}
	
	/**
	 * Return the geoFeature that this view is managing.
	 * @return
	 */
	public GeoFeature getGeoFeature(){
		return mFeature;
	}
	
    /**
     * Set the geoFeature which this view will manage.
     * @param featureData
     */
    public void setGeoFeature(GeoFeature featureData){
        // A null argument is ignored. The coordinates are recomputed, but nothing is redrawn or
        // laid out again.
        if (featureData!= null) {
        	mFeature = featureData;
        	initPOIXYData();
        }        
    }
   
	/**
	 * Update the location of the feature which this view is managing. 
	 * The new location must in geodetic coordinates(TWD97 LL). 
	 * @param lon
	 * @param lat
	 */
	public void updateLocation(double lon, double lat){
		// Does nothing at all while the view is not attached, not even storing the location. The
		// lon/lat values are written into the existing LLXY array, so it must already exist.
		// Arrays returned earlier by getPOIXYinLL see the change, but TM2XY becomes a new array.
		MapView parent = (MapView)getParent();
    	if(parent==null)return;
    	else{ 
	    	mFeature.setGeometry(new GeoPoint(lon, lat));
	    	LLXY[0] = lon;
	    	LLXY[1] = lat;
	    	TM2XY = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, LLXY[0], LLXY[1]);
			parent.setGFViewParam();
	    	invalidate();    	
    	} 
	}
	
	/**
	 * Update the name and location of the feature which this view is managing. 
	 * @param Name
	 * @param lon
	 * @param lat
	 */
	public void updateLocation(String Name, double lon, double lat){
	    // Same as the lon/lat overload, and also renames the feature. The dialog width tier reacts
	    // to the new name only when getGFViewWidth or resetGFViewWidth next runs.
	    MapView parent = (MapView)getParent();
	   	if(parent==null) return;
    	else{
	    	mFeature.setFeatureName(Name);
	    	mFeature.setGeometry(new GeoPoint(lon, lat));
	    	LLXY[0] = lon;
	    	LLXY[1] = lat;
	    	TM2XY = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, LLXY[0], LLXY[1]);
	    		    	
	    	parent.setGFViewParam();
	    	invalidate();    		    		
		} 
	}
	
	/**
	 * Update the feature which this view is managing. 
	 * The feature must in geodetic coordinates(TWD97 LL). 
	 * @param featureData
	 */
	public void updateLocation(GeoFeature featureData){
		// Unlike the other overloads, this one stores the feature and its coordinates even when
		// detached, and skips only the relayout. Because LLXY is allocated when missing, it also
		// works on a view built without a feature. The geometry must be a GeoPoint.
		if(featureData.getGeometry()!=null){
			if (LLXY == null) LLXY = new double[2];
	    	mFeature = featureData; 
	    	GeoPoint mPoint = (GeoPoint)mFeature.getGeometry();
	    	LLXY[0] = mPoint.getX();
	    	LLXY[1] = mPoint.getY();
	    	TM2XY = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, LLXY[0], LLXY[1]);

	    	MapView parent = (MapView)getParent();
	    	if(parent==null) return;
	    	else{	    		    		    		
	    		parent.setGFViewParam();
	    		invalidate();	    		    		   	
	    	}
		}        
	}

	/**
	 * Final because constructors call it, so a subclass cannot override it. A new LLXY array is
	 * allocated each time, so arrays handed out earlier keep their old values.
	 */
	protected final void initPOIXYData(){
		LLXY = new double[2];
    	GeoPoint mPoint = (GeoPoint)mFeature.getGeometry();
    	LLXY[0] = mPoint.getX();
    	LLXY[1] = mPoint.getY();
    	TM2XY = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, LLXY[0], LLXY[1]);
	}
	
	/**
	 * Return the coordinates of POI in geodetic coordinates(TWD97 LL).
	 * @return
	 */
	public double[] getPOIXYinLL(){
		return LLXY;
	}
	
	/**
	 * Return the coordinates of POI in projection coordinates(TWD97 TM2).
	 * @return
	 */
	public double[] getPOIXYinTM2(){
		return TM2XY;
	}
	
	/**
	 * Return the coordinates of POI in screen coordinates.
	 * @return
	 */
	public int[] getPOIXYinScrn(){
		return ScrnXY;
	}

	/**
	 * Return the rotation coordinates of POI depends on the currentAngle.
	 * @param ScrnXY
	 * @return
	 */
	public int[] getPOIRotateXYinScrn(int[] ScrnXY){
		// Rotates the given point, not the field, by (360 − parent angle) degrees about the
		// parent's centre. Example: parent 480×800 with centre (240, 400), angle 90, so the turn
		// is 270°. The point (340, 400) gives dx 100 and dy 0, which maps to (240, 300). The int
		// cast truncates toward zero before the centre is added back.
		int cX, cY, rotateX, rotateY;
		double angle;
		
		cX = ((MapView)getParent()).getWidth()/2;
		cY = ((MapView)getParent()).getHeight()/2;
		int[] rotateXY = new int[2];
		angle = (360.0f-((MapView)getParent()).getCurrentAngle()) * Math.PI / 180.0;
		rotateX = (int)((ScrnXY[0]-cX)*Math.cos(angle) - (ScrnXY[1]-cY)*Math.sin(angle)) + cX;
		rotateY = (int)((ScrnXY[0]-cX)*Math.sin(angle) + (ScrnXY[1]-cY)*Math.cos(angle)) + cY;
		rotateXY[0] = rotateX;
		rotateXY[1] = rotateY;
		return rotateXY;
	}
	
	/**
	 * Set the flag to control showing of the dialog.
	 * @param toggle
	 */
	public void setShowDialogFlag(boolean toggle){
		_showDialog = toggle;
		postInvalidate();
	}
	
	/**
	 * Get the flag of showing or not the dialog.
	 * @return
	 */
	public boolean getShowDialogFlag(){
		return _showDialog;
	}
	
	/**
	 * Projects the point and a point R meters further along the TM2 y axis, and returns their
	 * screen-y difference, which is positive when screen y grows downward. At 0.5 px/m, R = 100
	 * gives 50. The result depends on the parent's current scale, which is why zoomEclipseRadius
	 * recomputes it. The call also overwrites ScrnXY.
	 */
	protected int TransMeter2Pixel(int R){
		int[] eScrnXY;
		double[] eTM2XY = {TM2XY[0],TM2XY[1]+R};
		
		ScrnXY = ((MapView)getParent()).TransReal2Screen(TM2XY[0],TM2XY[1]);
		eScrnXY = ((MapView)getParent()).TransReal2Screen(eTM2XY[0],eTM2XY[1]);
		
		return ScrnXY[1]-eScrnXY[1];
	}
	
	/**
	 * Open an eclipse around the feature view,
	 * with the radius given in meters.
	 * @param R
	 */
	public void openEclipse(int R){
		// Needs an attached MapView parent and coordinates already set. Each call replaces
		// mEclipse. Example: R = 100 at 0.5 px/m gives radiusP 50 and diaP 100.
		mEclipse = new Eclipse(LLXY[0],LLXY[1],R);	
		_openEclipse = true;
		radiusP = TransMeter2Pixel(R);
		
		diaP = 2*radiusP;
		invalidate();
	}
	
	/**
	 * Close the eclipse.  
	 */
	public void closeEclipse(){
		// mEclipse and radiusP are kept. A later setEclipseRadius updates them without setting the
		// flag again; only openEclipse turns the eclipse back on.
		_openEclipse = false;
		invalidate();
	}
	
	/**
	 * Get the flag to show the eclipse or not.
	 * @return
	 */
	public boolean isOpenEclipseFlag(){
		return _openEclipse;
	}
	
	/**
	 * Set the radius of eclipse  
	 * around the feature view in meters.
	 * @param R
	 */
	public void setEclipseRadius(int R){
		// With no eclipse yet, this opens one. Otherwise it only changes the radius.
		if(mEclipse ==null)
			openEclipse(R);
		else{
			mEclipse.setRadius(R);	
			radiusP = TransMeter2Pixel(R);
			
			diaP = 2*radiusP;
			invalidate();
		}	
	}
	
	/**
	 * Reset the eclipse radius to fix the circle shape while zooming.
	 */
	public void zoomEclipseRadius(){
		if(mEclipse !=null){ 					
			// Reads the meter radius stored in the Eclipse and converts it at the current scale,
			// so the circle keeps its ground size across zooms.
			radiusP = TransMeter2Pixel(mEclipse.radius);
			diaP = 2*radiusP;
			invalidate();
		}	
	}
		
    /**
     * Set the alpha of eclipse.
     * @param A
     */
	public void setEclipseAlpha(int A){
		mCirclePaint.setAlpha(A);
		invalidate();
	}
	
	/**
	 * Set the color of eclipse. 
	 * The defaut color is RGB(133, 153, 31)
	 * @param RGBcolor
	 */
	public void setEclipseColor(int RGBcolor){   
		// setColor would also overwrite the alpha, so only the RGB channels of the argument are
		// taken and the current alpha is kept. With alpha 100 and 0xFF0000FF, the result is
		// argb(100, 0, 0, 255).
		mCirclePaint.setColor(Color.argb(mCirclePaint.getAlpha(), Color.red(RGBcolor), Color.green(RGBcolor), Color.blue(RGBcolor)));
		invalidate();
	}	
	
	/**
	 * Set the alpha of the eclipse outline.
	 * @param A
	 */
	public void setArcAlpha(int A){
		mArcPaint.setAlpha(A);
		invalidate();
	}
	
	/**
	 * Set the color of the eclipse outline. 
	 * The defaut color is RGB(133, 153, 31)
	 * @param RGBcolor
	 */
	public void setArcColor(int RGBcolor){   
		// Same channel split as setEclipseColor, applied to the outline paint.
		mArcPaint.setColor(Color.argb(mArcPaint.getAlpha(), Color.red(RGBcolor), Color.green(RGBcolor), Color.blue(RGBcolor)));
		invalidate();
	}	
	
	/**
	 * Return the eclipse.
	 * @return
	 */
	public Eclipse getEclipse(){
		return mEclipse;
	}
			
	/**
	 * Set the flag of whether this view is shown at the screen center.
	 * @param toggle
	 */
	public void setInScreenCenter(boolean toggle){
		_inScrnCenter = toggle;
	}
	
	/**
	 * Return the flag of whether this view is shown at the screen center.
	 */
	public boolean getInScreenCenter(){
		return _inScrnCenter;
	}
	
	
	/**
	 * To get the flag of down press on icon.
	 * @return
	 */
	public boolean getDownAtIconFlag(){
		return _downAtIcon;
	}
	
	/**
	 * To get the flag of down press on dialog.
	 * @return
	 */
	public boolean getDownAtDialogFlag(){
		return _downAtDialog;
	}
			
	/**
	 * Get the touch/release position and determine which and where the item belongs to.
	 * @param x
	 * @param y
	 */
	public void setDownEvent(float x, float y){
		
		// x and y are view-local. Each branch rebuilds the box positions onDraw uses for the
		// current dialog and eclipse state, and sets _downAtIcon and _downAtDialog, at most one of
		// them true. All bounds are strict, so a touch exactly on an edge misses.
		if(_showDialog){
			if(_openEclipse){			
				// icon centre of the dialog-above-icon layout inside the eclipse box
				int limit2X = Math.max(mDialogWh, radiusP);
				// These equal onDraw's maxW and maxH, because dialogH + mIconHh is never below
				// mIconHh. Example: dialog 200×80, icon 40×40, radiusP 30 give (100, 100). The
				// icon box is then x 80..120 and y 80..120, and the dialog box x 0..200 and y
				// 0..80.
				int limit2Y = Math.max(mDialogH+mIconHh, radiusP);
				if(x>(limit2X-mIconWh) && x<(limit2X+mIconWh) && y>(limit2Y-mIconHh) && y<(limit2Y+mIconHh)){
					_downAtIcon = true;	
					_downAtDialog = false;
				}else if(x>(limit2X-mDialogWh) && x<(limit2X+mDialogWh) && y>(limit2Y-mDialogH-mIconHh) && y<(limit2Y-mIconHh)){
					_downAtIcon = false;	
					_downAtDialog = true;
				}else{
					_downAtIcon = false;	
					_downAtDialog = false;
				}
			}else{
				// Without an eclipse, onDraw puts the dialog at the origin and the icon just below
				// it, centred on the dialog.
				int limit = Math.max(mDialogWh, mIconWh);
				if ((x>(limit-mIconWh))&&(x<(limit+mIconWh))&&(y>mDialogH)&& (y<(mDialogH+mIconH))){
					_downAtIcon = true;
					_downAtDialog = false;
				}else if(x>0 && x<mDialogW && y>0 && y<mDialogH){
					_downAtIcon = false;	
					_downAtDialog = true;
				}else{
					_downAtIcon = false;
					_downAtDialog = false;
				}       			
			}			
		}else{	
			// With the dialog hidden, only the icon can be hit.
			_downAtDialog = false;
			if(_openEclipse){					
				// an icon wider than the eclipse covers the whole view
				if (mIconWh>radiusP){
					_downAtIcon = true;
				}
				else 
					if((x>(radiusP-mIconWh))&&x<(radiusP+mIconWh) && y>(radiusP-mIconHh)&&y<(radiusP+mIconHh)){					
						_downAtIcon = true;
					}							
					else 
						_downAtIcon = false;
			}else
				_downAtIcon = true;					
		}					
		invalidate();
	}
	
	/**
	 * Estimates the name's width as (length + 1) × textSize and loads the dialog bitmap of the
	 * matching tier. A 12-character name at textSize 20 gives 260, which falls in the 200–300
	 * tier. An estimate of 200 or less loads nothing, so the dialog set last stays. Each matching
	 * call recycles and reloads the asset, and the NAME attribute must be non-null.
	 */
	public void resetGFViewWidth(){	
		if (GFVLayout==GeoFeatureViewLayout.MobileLife){ 	
			float leftSpaceofCheckInfo = (mFeature.getAttributeValue("NAME").length()+1)*textSize;
			if(200<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=300){
				setFeatureDialog(this.getContext(), "msg1_1m.png");
			}else if(300<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=400){
				setFeatureDialog(this.getContext(), "msg1_1l.png");
			}else if(400<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=500){
				setFeatureDialog(this.getContext(), "msg1_1xl.png");
			}else if(500<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=600){
				setFeatureDialog(this.getContext(), "msg1_12l.png");
			}else if(600<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=700){
				setFeatureDialog(this.getContext(), "msg1_13l.png");
			}else if(700<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=800){
				setFeatureDialog(this.getContext(), "msg1_14l.png");	
			}else if(800<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=900){
				setFeatureDialog(this.getContext(), "msg1_15l.png");
			}else if(900<leftSpaceofCheckInfo){
				setFeatureDialog(this.getContext(), "msg1_15l.png");
			}
		}else{
			// The other layouts change the dialog only for estimates between 400 and 500.
			float rightSpace = (mFeature.getAttributeValue("NAME").length()+1)*textSize;
			if(400<rightSpace && rightSpace<=450){
				setFeatureDialog(getContext(), "m_msg1_1xl.png");
			}else if(450<rightSpace && rightSpace<=500){
				setFeatureDialog(getContext(), "m_msg1_12l.png");
			}
		}
	}
		
	/**
	 * Return the width of GeoFeatureView.
	 * @return
	 */
	public int getGFViewWidth(){
		// Runs the same tier selection as resetGFViewWidth first, so asking for the width can
		// replace mDialog. Example with icon 40, dialog 200, diaP 100: icon only gives 40, with
		// the eclipse 100, with the dialog 200, and with both max(200, 100) = 200.
		if (GFVLayout==GeoFeatureViewLayout.MobileLife){			
			float leftSpaceofCheckInfo = (mFeature.getAttributeValue("NAME").length()+1)*textSize;
			if(200<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=300){
				setFeatureDialog(getContext(), "msg1_1m.png");
			}else if(300<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=400){
				setFeatureDialog(getContext(), "msg1_1l.png");
			}else if(400<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=500){
				setFeatureDialog(getContext(), "msg1_1xl.png");
			}else if(500<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=600){
				setFeatureDialog(getContext(), "msg1_12l.png");
			}else if(600<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=700){
				setFeatureDialog(getContext(), "msg1_13l.png");
			}else if(700<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=800){
				setFeatureDialog(getContext(), "msg1_14l.png");	
			}else if(800<leftSpaceofCheckInfo && leftSpaceofCheckInfo<=900){
				setFeatureDialog(getContext(), "msg1_15l.png");
			}else if(900<leftSpaceofCheckInfo){
				setFeatureDialog(getContext(), "msg1_15l.png");
			}
		}else{
			float rightSpace = (mFeature.getAttributeValue("NAME").length()+1)*textSize;
			if(400<rightSpace && rightSpace<=450){
				setFeatureDialog(getContext(), "m_msg1_1xl.png");
			}else if(450<rightSpace && rightSpace<=500){
				setFeatureDialog(getContext(), "m_msg1_12l.png");
			}
		}
		
		if(!_showDialog){
			if(!_openEclipse)
				return  (mIconW);
			else
				return Math.max(mIconW, diaP);
				   
		}else{
			if(!_openEclipse)
				return (mDialogW);
			else{
                // A circle narrower than the icon fits within the dialog's width, so the dialog
                // width is returned alone.
                if(diaP<mIconW)
                    return (mDialogW);
                else
                   	return Math.max(mDialogW, diaP);
			}
		}
	}	
	
	/**
	 * Return the Height of GeoFeatureView.
	 * @return
	 */
	public int getGFViewHeight(){  
		// The height must match onDraw's vertical layout so the parent gives the view enough room.
		if(!_showDialog){ 
			if(!_openEclipse)
				return  (mIconH);
			else
				return Math.max(mIconH, diaP);				
		}else{
			// Example with icon height 40 (half 20) and dialog height 80: radiusP 15 gives 120,
			// radiusP 50 gives 20 + 80 + 50 = 150, and radiusP 120 gives diaP 240.
			if(!_openEclipse)
				return (mIconH+mDialogH);
			else{				
				// A radius reaching above the dialog falls through to diaP.
				if(radiusP <= mIconHh)  
					return (mIconH+mDialogH);
				
				// eclipse reaches past the icon but not above the dialog
				if(radiusP>mIconHh && radiusP < mIconHh+mDialogH)  
					return (mIconHh+mDialogH+radiusP);
				
                return diaP;
			}
		}
		
	}
	
	/**
	 * Return the top-left position of GeoFeatureView which is un-rotate.
	 * The method is used to re-locate the view for map rotation.
	 * @return
	 */
	public int[] getGFViewXYinScrnAdjust(){  
		// Projects TM2XY to the screen at the current scale and applies the pin lift. In
		// rotated-map mode the point is first turned about the parent's centre. It then takes the
		// smallest top-left among the parts in use. Example, unrotated and not pinned: screen
		// (300, 500) with icon 40×40 and dialog 200×80. The anchor becomes (300, 480), the icon
		// top-left (280, 460) and the dialog top-left (200, 380). With the dialog shown and no
		// eclipse, (200, 380) is returned.
		int[] iconXY;
		int[] dialogXY;
		int[] eclipseXY;	
		int[] rotateXY;
		int[] gfvXY;
						
		ScrnXY = ((MapView)getParent()).TransReal2Screen(TM2XY[0],TM2XY[1]);
		if(!_pinCenter)
			ScrnXY[1] = ScrnXY[1] - mIconHh;
		
		iconXY = new int[2];
		dialogXY = new int[2];
		eclipseXY = new int[2];
		gfvXY = new int[2];
		
		if(((MapView)getParent()).getRotateMapMode()){
			rotateXY = getPOIRotateXYinScrn(ScrnXY);
			iconXY[0] = (int) (rotateXY[0]-mIconWh);
			iconXY[1] = (int) (rotateXY[1]-mIconHh);
			
			dialogXY[0] = (int) (rotateXY[0]-mDialogWh);
			dialogXY[1] = (int) (rotateXY[1]-mDialogH-mIconHh);
			if(mEclipse != null){
				eclipseXY[0] = rotateXY[0]-radiusP;
				eclipseXY[1] = rotateXY[1]-radiusP;
			}else{
				eclipseXY[0] = rotateXY[0];
				eclipseXY[1] = rotateXY[1];
			}
		}else{
			iconXY[0] = ScrnXY[0]-mIconWh;
			iconXY[1] = ScrnXY[1]-mIconHh;
			
			dialogXY[0] = ScrnXY[0]-mDialogWh;
			dialogXY[1] = ScrnXY[1]-mDialogH-mIconHh;
			if(mEclipse != null){
				eclipseXY[0] = ScrnXY[0]-radiusP;
				eclipseXY[1] = ScrnXY[1]-radiusP;
			}else{
				eclipseXY[0] = ScrnXY[0];
				eclipseXY[1] = ScrnXY[1];
			}
		}		
				
		// gfvXY may become the same array as iconXY or dialogXY; each call builds new arrays, so
		// the sharing does not leak.
		if(!_showDialog){ 
			if(!_openEclipse)
				gfvXY = iconXY;
			else{
				gfvXY[0] = Math.min(iconXY[0], eclipseXY[0]);
				gfvXY[1] = Math.min(iconXY[1], eclipseXY[1]);
			}				   
		}else{
			if(!_openEclipse)
					gfvXY = dialogXY;
			else{
				gfvXY[0] = Math.min((Math.min(iconXY[0], eclipseXY[0])), dialogXY[0]);
				gfvXY[1] = Math.min((Math.min(iconXY[1], eclipseXY[1])), dialogXY[1]);
				
			}
		}

		return gfvXY;		
	}
		
	@Override
	protected void onDraw(Canvas canvas) {	
		super.onDraw(canvas);
		int maxW,maxH;
		int dialogWh, dialogH;
		float textTop = 0;
		String[] attrNames;
		float checkinfoTop=0, checkinfoLeft =0;	
		// The outline rectangle is inset by this width so the stroke stays within the circle's
		// box.
		float strokeWidth = mArcPaint.getStrokeWidth();
						
		if(!_showDialog){
			if(!_openEclipse){
				canvas.drawBitmap(mIcon, 0, 0, mIconPaint);
			}else{
				// The circle centre is pushed right and down far enough that both the circle and
				// the centred icon start at or after the view origin.
				maxW = Math.max(mIconWh, radiusP);
				maxH = Math.max(mIconHh, radiusP);
								
				canvas.drawCircle(maxW, maxH, radiusP, mCirclePaint);  //Draw a transparent fill circle
				// With useCenter true and a stroke-only paint, a full 360° sweep draws the circle
				// outline.
				canvas.drawArc(new RectF(maxW-radiusP+strokeWidth,maxH-radiusP+strokeWidth,
										 maxW+radiusP-strokeWidth,maxH+radiusP-strokeWidth), 0, 360, true, mArcPaint); //Draw the circle
				canvas.drawBitmap(mIcon, maxW-mIconWh, maxH-mIconHh, mIconPaint);
			}				
		}else{
			dialogWh = mDialogWh;
			dialogH = (int) mDialogH;
					
			// layout for checkinfo.png in mobilelife design : m_checkinfo.png in the map series design
			int line = 0;
			if (GFVLayout==GeoFeatureViewLayout.MobileLife){
				attrNames = new String[1];
				attrNames[0] = "NAME";				
				
				// Both operands are ints, so the division truncates. With dialog height 80 and
				// badge height 30, the top is (80 − 16 − 30)/2 = 17. The badge is right-aligned
				// with a margin of half the text size.
				checkinfoTop = (mDialogH-16-mCheckInfo.getHeight())/2;
				checkinfoLeft = mDialogW-mCheckInfo.getWidth()-textSize/2;	
			}else if(GFVLayout==GeoFeatureViewLayout.ShowMiaMia){
				attrNames = new String[4];
				attrNames[0] = "TIME";
				attrNames[1] = "NAME";
				attrNames[2] = "GPSSTATUS";
				attrNames[3] = "BATTERYSTATUS";				
												
				// Example with dialog height 300, badge 40 and textSize 20: leftSpace is 300 − 31
				// − 40 − 25 − 85 = 119, so textTop is 59.5 and the badge top 59.5 + 80 + 5 + 25 =
				// 169.5.
				float leftSpace = (float) (mDialogH-31-mCheckInfo.getHeight()-(attrNames.length+1)*5-(textSize*attrNames.length+5));
				textTop = leftSpace/2;
				checkinfoTop =  textTop + textSize*attrNames.length+5 + (attrNames.length+1)*5;
				checkinfoLeft = (mDialogW-mCheckInfo.getWidth())/2;
			}else{
				attrNames = new String[4];
				attrNames[0] = "TIME";
				attrNames[1] = "NAME";
				attrNames[2] = "GPSSTATUS";
				attrNames[3] = "BATTERYSTATUS";
				
				// With the same numbers, leftSpace is 300 − 31 − 40 − 100 = 129, textTop 59.5 and
				// the badge top 164.5. This layout also uses textTop as the left inset of its
				// text.
				float leftSpace = (float)(mDialogH-31-mCheckInfo.getHeight()-(5+textSize)*attrNames.length);
				textTop = leftSpace/2 -5;
				checkinfoTop =  textTop + (5+textSize)*attrNames.length +5;
				checkinfoLeft = (mDialogW-mCheckInfo.getWidth())/2;							
			}
			
			if (!_openEclipse){				
				canvas.drawBitmap(mDialog, 0, 0, mDialogPaint);
				// The badge appears only when something can react to a dialog tap. Layouts other
				// than the default draw it 5 px lower.
				if(_checkInfoVisibility && mGClickListenerList.size() >0){
					if (GFVLayout==GeoFeatureViewLayout.MobileLife)
						canvas.drawBitmap(mCheckInfo, checkinfoLeft, checkinfoTop, mCheckInfoPaint);
					else
						canvas.drawBitmap(mCheckInfo, checkinfoLeft, checkinfoTop+5, mCheckInfoPaint);
				}
						
				if(GFVLayout==GeoFeatureViewLayout.MobileLife)
				{
					for (int i=0; i<attrNames.length; i++){
						// The single NAME line is centred above a 24 px bottom strip. Dialog
						// height 80 and textSize 20 put the baseline at 80 − 24 − 18 = 38.
						canvas.drawText(mFeature.getAttributeValue(attrNames[i]), textSize, dialogH-24-((dialogH-24-textSize)/2), mTextPaint);
					}
				}else if(GFVLayout==GeoFeatureViewLayout.ShowMiaMia){
					for (int i=0; i<attrNames.length; i++){
						if(mFeature.getAttributeValue(attrNames[i])!=null){
							// The row baselines are textTop + 20, + 45, + 70, + 95 at textSize 20,
							// each step being textSize plus a 5 px gap.
							canvas.drawText(mFeature.getAttributeValue(attrNames[i]), textSize, textTop+textSize*(line+1)+5*line, mTextPaint);
							line++;
						}
					}		
				}else{
					if(mFeature.getAttributeValue(attrNames[0])!=null){
						canvas.drawText(mFeature.getAttributeValue(attrNames[0]), textTop, textTop+textSize*(line+1)+5*line, mTextPaint);
						line++;
					}
					if(mFeature.getAttributeValue(attrNames[1])!=null){
						canvas.drawText(mFeature.getAttributeValue(attrNames[1]), textTop, textTop+textSize*(line+1)+5*line, mTextPaint);
						line++;
					}
					if(mFeature.getAttributeValue(attrNames[2])!=null){
						canvas.drawText(mFeature.getAttributeValue(attrNames[2]), textTop, textTop+textSize*(line+1)+5*line, mTextPaint);
						line++;
					}
					if(mFeature.getAttributeValue(attrNames[3])!=null){
						canvas.drawText(mFeature.getAttributeValue(attrNames[3]), textTop, textTop+textSize*(line+1)+5*line, mTextPaint);
					}					
				}		
				// The icon sits directly below the dialog, centred on it, which matches the icon
				// box in setDownEvent.
				canvas.drawBitmap(mIcon, dialogWh-mIconWh, dialogH, mIconPaint);	
			}else{			
				// These are the same values setDownEvent computes as limit2X and limit2Y, so taps
				// and drawing agree.
				maxW = Math.max(Math.max(mIconWh, radiusP), dialogWh);
				maxH = Math.max(Math.max(mIconHh, radiusP), dialogH+mIconHh);
										
				canvas.drawCircle(maxW, maxH, radiusP, mCirclePaint);  //Draw a transparent fill circle
				canvas.drawArc(new RectF(maxW-radiusP+strokeWidth,maxH-radiusP+strokeWidth,
										 maxW+radiusP-strokeWidth,maxH+radiusP-strokeWidth), 0, 360, true, mArcPaint); //Draw the circle
				// The dialog's bottom edge sits half an icon above the circle centre, so the icon,
				// drawn centred on that centre, just touches it.
				canvas.drawBitmap(mDialog, maxW-dialogWh, maxH-dialogH-mIconHh, mDialogPaint);
				
				
				if(_checkInfoVisibility && mGClickListenerList.size() >0)
					canvas.drawBitmap(mCheckInfo, (maxW-dialogWh)+checkinfoLeft, (maxH-dialogH-mIconHh)+checkinfoTop, mCheckInfoPaint);

				if(GFVLayout==GeoFeatureViewLayout.MobileLife){
					for (int i=0; i<attrNames.length; i++){
						canvas.drawText(mFeature.getAttributeValue(attrNames[i]), maxW-dialogWh+textSize, (maxH-mIconHh-24-((dialogH-24-textSize)/2)), mTextPaint);
					}
				}else if(GFVLayout==GeoFeatureViewLayout.ShowMiaMia){
					for (int i=0; i<attrNames.length; i++){
						if(mFeature.getAttributeValue(attrNames[i])!=null){
							canvas.drawText(mFeature.getAttributeValue(attrNames[i]), maxW-dialogWh+textSize, (maxH-dialogH-mIconHh)+(textTop+textSize*(line+1)+5*line), mTextPaint);
							line++;
						}
					}
				}else{
					if(mFeature.getAttributeValue(attrNames[0])!=null){
						canvas.drawText(mFeature.getAttributeValue(attrNames[0]), maxW-dialogWh+textTop, (maxH-dialogH-mIconHh)+(textTop+textSize*(line+1)+5*line), mTextPaint);
						line++;
					}
					if(mFeature.getAttributeValue(attrNames[1])!=null){
						canvas.drawText(mFeature.getAttributeValue(attrNames[1]), maxW-dialogWh+textTop, (maxH-dialogH-mIconHh)+(textTop+textSize*(line+1)+5*line), mTextPaint);
						line++;
					}
					if(mFeature.getAttributeValue(attrNames[2])!=null){
						canvas.drawText(mFeature.getAttributeValue(attrNames[2]), maxW-dialogWh+textTop, (maxH-dialogH-mIconHh)+(textTop+textSize*(line+1)+5*line), mTextPaint);
						line++;
					}
					if(mFeature.getAttributeValue(attrNames[3])!=null){
						canvas.drawText(mFeature.getAttributeValue(attrNames[3]), maxW-dialogWh+textTop, (maxH-dialogH-mIconHh)+(textTop+textSize*(line+1)+5*line), mTextPaint);
					}					
				}			
				// Drawn last so the icon stays on top of the circle and the dialog.
				canvas.drawBitmap(mIcon, maxW-mIconWh, maxH-mIconHh, mIconPaint);					
			}
		}	
	}
	
	public void setOnGeoClickListener(OnGeoClickListener listener) {
	    	// Adds to the list instead of replacing an earlier listener.
	    	addGeoClickListener(listener);
	}
	
	/**
	 * Add a OnGeoClickListener to this GeoFeatureView.
	 * @param listener
	 */
	public void addGeoClickListener(OnGeoClickListener listener) {
		mGClickListenerList.add(listener);
	} 
	
	/**
	 * Remove the OnGeoClickListener from this GeoFeatureView.
	 * @param listener
	 */
	public void removeGeoClickListener(OnGeoClickListener listener){
		// Removing through the iterator allows every equal entry to be dropped within a single
		// pass.
		Iterator<OnGeoClickListener> it = mGClickListenerList.iterator();
		while(it.hasNext()){
			if(it.next().equals(listener))
				it.remove();
		}
	}
	
	/**
	 * The current dialog is recycled before the new one is decoded. The cached sizes are updated
	 * only after a successful open. Nothing is invalidated; the callers are the width methods,
	 * whose results drive the next layout.
	 */
	private void setFeatureDialog(Context context, String fileName){
    	try{
    		if(mDialog !=null){
    			mDialog.recycle(); 
    			mDialog = null;	
    		}
    		InputStream is = context.getAssets().open(fileName);
    		mDialog = BitmapFactory.decodeStream(is);
    		is.close();

            mDialogW = mDialog.getWidth();
            mDialogH = mDialog.getHeight();
            mDialogWh = mDialogW/2;
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    }
    	   
    /**
     * Used by onTouchEvent to swap between the pressed and normal badge images, and it invalidates
     * so the swap shows at once.
     */
    private void setFeatureCheckInfo(Context context, String fileName){
    	try{
    		if(mCheckInfo !=null){
    			mCheckInfo.recycle();
    			mCheckInfo = null;
    		}	    		
    		InputStream is = context.getAssets().open(fileName);
    		mCheckInfo = BitmapFactory.decodeStream(is);
    		is.close();
    		
    		invalidate();
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Set the bitmap of CheckInfo.png.
     * @param checkInfo
     */
    public void setFeatureCheckInfo(Bitmap checkInfo){
    	// Takes ownership of the new bitmap and recycles the old one. It does not invalidate.
    	if(mCheckInfo !=null){
			mCheckInfo.recycle();
			mCheckInfo = null;
		}	    		
    	mCheckInfo = checkInfo;
    }
    	    
    /**
     * Takes a view argument so an icon click can stop other views' pending fades. Cancel followed
     * by purge drops the tasks from the queues, while the Timers stay usable for new schedules.
     */
    private void cancelAllTaskAndTimer(GeoFeatureView gfv){
    	if (gfv.mFadeTask !=null) gfv.mFadeTask.cancel();
    	if (gfv.mDisappearTask !=null)gfv.mDisappearTask.cancel();					
		gfv.fadeTimer.purge();
		gfv.disappearTimer.purge();
    }

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// Fresh timers are needed only after a detach. If fade-out is on and the dialog is still
    	// shown, a new 5 s countdown starts, and any fade resumes from the paint's current alpha.
    	if (_timersCancelled) {
    		disappearTimer = new Timer();
    		fadeTimer = new Timer();
    		_timersCancelled = false;
    		if (_dialogFadeOut && _showDialog) {
    			mDisappearTask = new DisappearTask();
    			mFadeTask = new FadeTask();
    			disappearTimer.schedule(mDisappearTask, 5000);
    		}
    	}
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Tasks are cancelled before the Timers, and _timersCancelled tells onAttachedToWindow to
    	// rebuild them. Pending disappear messages are dropped so no fade starts after detach.
    	cancelAllTaskAndTimer(this);
    	disappearTimer.cancel();
    	fadeTimer.cancel();
    	_timersCancelled = true;
    	disappearHandler.removeCallbacksAndMessages(null);
    }
       
    /**
     * Set the flag to control the fade out of dialog. 
     * When toggle = true, the dialog fades out a while after the icon is clicked.
     * @param toggle
     */
    public void setDialogFadeOut(boolean toggle){
    	_dialogFadeOut = toggle;
    }
    
    /**
     * Get the flag to control the fade out of dialog. 
     * When it is true, the dialog fades out a while after the icon is clicked.
     * @return
     */
    public boolean getDialogFadeOut(){
    	return _dialogFadeOut;
    }
    
    /**
     * Set the visibility of CheckInfo.png layout
     * @param toggle
     */
    public void setCheckInfoVisibility(boolean toggle){
    	_checkInfoVisibility = toggle;
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// In rotated-map mode nothing is handled and false is returned. Otherwise setDownEvent
		// runs for every action, so on ACTION_UP the flags reflect where the finger lifts, not
		// where it went down.
		boolean _return = false;
		
		MapView parent = (MapView)getParent();
		if(parent.getRotateMapMode()){
		}else{										
			setDownEvent(event.getX(), event.getY());
			switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:		
					if (isClickable()&& isInTouchMode())
						super.onTouchEvent(event);
									
					// Returning true on DOWN over the icon, or over the dialog when listeners
					// exist, makes this view receive the MOVE and UP that follow. Any other press
					// goes to the parent.
					if(getDownAtIconFlag())	{
						_return = true;						
					}else if(getDownAtDialogFlag()){
						if(mGClickListenerList.size()>0){
							if(_checkInfoVisibility){
								if(GFVLayout==GeoFeatureViewLayout.MobileLife)
									setFeatureCheckInfo(getContext(), "checkinfodown.png");
								else
									setFeatureCheckInfo(getContext(), "m_checkinfodown.png");
							}
							_return = true;
						}else{
							_return = false;
						}
					}else{
						parent.onTouchEvent(event);
						_return = false;
					}
					break;
				case MotionEvent.ACTION_MOVE:						
					if (isClickable()&& isInTouchMode())
						super.onTouchEvent(event);
						
					// A move over the dialog restores the normal badge image.
					if(getDownAtDialogFlag()){
						if(_checkInfoVisibility){
							if(GFVLayout==GeoFeatureViewLayout.MobileLife)
								setFeatureCheckInfo(getContext(), "checkinfo.png");
							else
								setFeatureCheckInfo(getContext(), "m_checkinfo.png");
						}
					}	
					_return = false;
					break;
				case MotionEvent.ACTION_UP:
					if (isClickable()&& isInTouchMode())
						super.onTouchEvent(event);
										
					// On release over the icon, listeners get onIconClick and other views' fade
					// tasks are stopped. The dialog alpha returns to 220 and the parent brings
					// this view to front and centres it. _showDialog is read after the parent's
					// calls, so the 5 s countdown starts only if the dialog ended up shown.
					if(getDownAtIconFlag()){
						for( OnGeoClickListener listener:mGClickListenerList)
							listener.onIconClick(this);
												
						List<GeoFeatureView> allsubview;
						allsubview = parent.getAllGeoFeatureViews();
						for (GeoFeatureView subview:allsubview){
							if(subview._dialogFadeOut)
								cancelAllTaskAndTimer(subview);
						}
						setDialogAlpha(220);
						parent.bringChildToFront(this);
						parent.moveCenterShowDialog(this);
					
						parent.setGFViewParam();			
						if(_dialogFadeOut){
							if(_showDialog){
								mDisappearTask = new DisappearTask();
								mFadeTask = new FadeTask();
								disappearTimer.schedule(mDisappearTask, 5000);  
								
							}else
								cancelAllTaskAndTimer(this);
						}						
						_return = true;
					}else if(getDownAtDialogFlag()){
						// Each listener gets onClick and then onDialogClick before the badge
						// returns to its normal image.
						for( OnGeoClickListener listener:mGClickListenerList){
							listener.onClick(this);
							listener.onDialogClick(this);
						}
						
						if(mGClickListenerList.size()>0){
							if(_checkInfoVisibility){
								if(GFVLayout==GeoFeatureViewLayout.MobileLife)
									setFeatureCheckInfo(getContext(), "checkinfo.png");
								else
									setFeatureCheckInfo(getContext(), "m_checkinfo.png");
							}
							_return = true;
						}else{
							_return = false;
						}
					}
					else{											
						parent.onTouchEvent(event);	
						_return = false;
					}
					break;
				// Other actions, such as a cancel, are passed to the parent unhandled.
				default:
					parent.onTouchEvent(event);
					_return = false;
					break;
			}
		}						
		return _return;
	}
       		
	/**
	 * The dialog, its text and its badge fade together, while the icon and the circle keep their
	 * own paints. Paint alpha runs from 0 to 255.
	 */
	private void setDialogAlpha(int alpha){
		mDialogPaint.setAlpha(alpha);
		mTextPaint.setAlpha(alpha);
		mCheckInfoPaint.setAlpha(alpha);
		invalidate();
	}
	
}

/*
 * A view that draws a GIS overlay and, in sensor mode, follows the device orientation sensor.
 * setGISData must run before drawing or sensor events, because onDraw and the listener both call
 * gisOverlay. When heading or tilt moves by more than one degree, the new values go to the overlay
 * and the view redraws.
 */
package com.norvato.emap.pano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.norvato.emap.sdo.GeoObjFolder;

public class PerspectiveView extends View{
	private static final String TAG = "PANO COMPASS";	
	private GISOverlayer gisOverlay;
	private SurfaceHolder mHolder;

	
	private double currentAngle=0;	
	private double currentTilt=0;
	
	
	private SensorManager mSensorManager;
    
	private boolean SensorMode= false;
    public PerspectiveView(Context context) {
		super(context);

		
	}

	
	public PerspectiveView(Context context, AttributeSet attrs) {
        super(context,attrs);
 
    }

	/**
	 * Registers the listener only when switching from off to on and unregisters only from on to
	 * off, so repeated calls with the same value do nothing; the sensor manager is fetched once,
	 * on first enable.
	 */
	public void setSensorMode(boolean sensor)
	{
		if (sensor && mSensorManager==null)
		{
			mSensorManager=(SensorManager)getContext().getSystemService(getContext().SENSOR_SERVICE);

		}
		if (sensor==true && SensorMode ==false )
		{			
			mSensorManager.registerListener(mListener, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL);
	

		}else if (sensor==false && SensorMode==true)
		{
			mSensorManager.unregisterListener(mListener);
		}
		
		SensorMode = sensor;
	}
	
    private final SensorListener mListener = new SensorListener() { 	    	
    	@Override
 	   public void onSensorChanged(int sensor, float[] values) {
    		// Tilt comes from values[1]: -90 gives 0 and 0 gives -90.
    		double newTilt =-1.0*(90+values[1]);
    		// Reads indexes 3 to 5, so the values array needs at least six entries.
    		Log.d("PerspectiveView", "Titlt :" +newTilt+ " / " +values[0]+"/"+values[1]+"/"+values[2]+"   |  " +values[3]+"/"+values[4]+"/"+values[5]);
 		    // The one-degree threshold stops small sensor jitter from causing a redraw on every
 		    // event.
 		    if (Math.abs(currentAngle - values[SensorManager.DATA_X]) >1  || Math.abs(currentTilt-newTilt)>1){
 		    	
 		    	currentAngle = values[SensorManager.DATA_X];  				       	
 		    	currentTilt = newTilt;
 		       	gisOverlay.setCurrentAngle(currentAngle);  
 		       	gisOverlay.setFocusTilt(currentTilt);
 		       	
 		        invalidate();
 		    }    
 	   }
 	
    	
    	@Override
    	public void onAccuracyChanged(int sensor, int accuracy) {
    		
    	}
 	};
    
    @Override
    protected void onDraw(Canvas canvas) {
    	
    	canvas.drawColor(Color.TRANSPARENT);
    	gisOverlay.doDraw(canvas);
    	super.onDraw(canvas);
    }
 

    public void setGISData(GeoObjFolder roadFolder,  GeoObjFolder poiFolder, GeoObjFolder buildingFolder)
    {
    	gisOverlay = new GISOverlayer(null,mHolder,roadFolder,poiFolder, buildingFolder );
    	double sensorW=0.0236;
    	double sensorH=0.0158;
    	gisOverlay.setSensorDim(sensorW,sensorH);
    	
    	double FocusLen = 0.035;
    	// The PP array reuses the sensor width and height values.
    	double PP[] ={sensorW,sensorH};
    	double WC[]= {302825.709229427,1.6,2.77055398093622E06};    	    	
    	
    	
    	gisOverlay.setIntrict(FocusLen,PP,WC);    
    }

    
    

	
}

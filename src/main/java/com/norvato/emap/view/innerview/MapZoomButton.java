/*
 * Draws a gray zoom button of at least 80 by 80 pixels. Every draw paints a white border around
 * the measured bounds and then a minus sign, or a plus sign once setZoomInMode(true) has been
 * called.
 */
package com.norvato.emap.view.innerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.norvato.emap.view.MapView;

public class MapZoomButton extends Button {
	MapView mapView; // mapview containing the button
	boolean zoomInMode =false;
	public MapZoomButton(Context context) {
		super(context);
		this.setMinHeight(80);
		this.setMinWidth(80);
	}
		public MapZoomButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.setMinHeight(80);
			this.setMinWidth(80);
		}
		
		public void setZoomInMode(boolean zoomIN){
			zoomInMode=zoomIN;
		}

		public void onDraw (Canvas canvas) {
			int backgroundColor =Color.GRAY;
			// Alpha 100 out of 255 gives a partly transparent gray, and it is set again on every
			// draw.
			this.setBackgroundColor(Color.argb(100, Color.red(backgroundColor),
				Color.green(backgroundColor), Color.blue(backgroundColor)));
			super.onDraw(canvas);
			Paint textPaint = new Paint();
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);
		    Rect bounds=new Rect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
		    canvas.drawRect(bounds, paint);
		    paint.setStrokeWidth(5);
		    // Each bar spans half the measured size around the centre, so for 80 by 80 pixels W
		    // and H are 40 and the bars run from 20 to 60.
		    int H = this.getMeasuredHeight()/2;
		    int W = this.getMeasuredWidth()/2;
		    // horizontal bar for both modes, vertical bar added for zoom-in
		    canvas.drawLine(W-W/2,H, W+W/2, H, paint);
		    if(zoomInMode){
		    	canvas.drawLine(W,H-H/2, W,H+H/2, paint);
		    }
		}

}

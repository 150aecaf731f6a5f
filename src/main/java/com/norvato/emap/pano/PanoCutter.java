/*
 * Cuts a view window out of a 360-degree panorama bitmap and scales it into a reusable output
 * bitmap. The constructor finds the pixels per degree and the column of angle zero from the
 * panorama width and the given center angle. getPanoScene offsets from that column by the
 * requested angle and takes a window as tall as the panorama, with the sensor's width-to-height
 * ratio. It draws two pieces when the window wraps past the right edge. The output bitmap is
 * static, so all instances share it.
 */
package com.norvato.emap.pano;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class PanoCutter{

	private Bitmap pano;
	
	private double center;
	
	private int north;
	private double pixelperdegree;
	
	private double sensorW = 0.0236;
	private double sensorH = 0.0158;
	
	private static Bitmap bitmapPool=null;
	public PanoCutter(Bitmap panoImage, double centerAngle, double SensorWdith, double SensorHeight)
	{
		this.pano = panoImage;
		this.center = centerAngle;
		this.sensorW = SensorWdith;
		this.sensorH = SensorHeight;
		init();
		
	}
	private void init()
	{
		pixelperdegree = pano.getWidth()/360.0;
		// The image's middle column stands for centerAngle, so zero degrees lies centerAngle
		// degrees to its left; width 3600 and center 90 give 10 pixels per degree and north = 1800
		// - 900 = 900.
		north = (int)(pano.getWidth()/2.0 - center*pixelperdegree);
		if (north <0) north+=pano.getWidth();
		if (north >=pano.getWidth()) north-=pano.getWidth();
		
	}
	public Bitmap getPanoScene(double Angle, int height)
	{

		// Output width is the requested height times the sensor width/height ratio, truncated.
		int imageWidth = (int)(height*sensorW/sensorH);
		
		// Reallocated only when the size changes.
		if (this.bitmapPool ==null || height!= this.bitmapPool.getHeight() || imageWidth != this.bitmapPool.getWidth())
		{
			this.bitmapPool = Bitmap.createBitmap(imageWidth,height, Bitmap.Config.ARGB_4444);			
		}		
		int sceneCenter = north + (int)(pixelperdegree * Angle);
		if (sceneCenter>=pano.getWidth()) sceneCenter-=pano.getWidth();

		// Both source and output use the sensor ratio, so the scaling is uniform.
		double sceneWidth = pano.getHeight()*sensorW/sensorH;

		int senceX= sceneCenter - (int)(sceneWidth/2);
		if (senceX <0) senceX +=pano.getWidth();
		Canvas g = new Canvas(bitmapPool);
		Paint paint= new Paint();
		// The window runs past the right edge, so it is drawn as a tail piece from senceX to the
		// edge plus a head piece from column 0; width 3600, sceneWidth 1500 and senceX 3000 give a
		// 600-column left piece scaled to 600*imageWidth/1500 output columns.
		if (senceX > pano.getWidth() - sceneWidth) // split
		{
			
			int leftWidth = pano.getWidth()- senceX;
			int leftWidth1 = (int)((double)leftWidth*imageWidth/sceneWidth);
			Rect dst1=new Rect(0,0,leftWidth1,height-1);
			Rect src1=new Rect(senceX,0,senceX+leftWidth-1, pano.getHeight()-1 );
			g.drawBitmap((Bitmap) pano, src1, dst1, paint);
			int rigthWidth = (int)(sceneWidth-leftWidth);
			int rightWidth1 = imageWidth -leftWidth1;
			Rect dst11=new Rect(leftWidth1,0,leftWidth1+rightWidth1 -1 ,height-1);
			Rect src11=new Rect(0,0,rigthWidth-1, pano.getHeight() ); 
			g.drawBitmap((Bitmap)pano, src11, dst11, paint);
			
			
		}else
		{
			
			
			Rect dst=new Rect(0,0,imageWidth,height);
			Rect src=new Rect(senceX,0,(int)(senceX+sceneWidth), pano.getHeight() );
			g.drawBitmap((Bitmap)pano, src, dst, paint);
					

		}
		return bitmapPool;
		 
		
	}
	

}

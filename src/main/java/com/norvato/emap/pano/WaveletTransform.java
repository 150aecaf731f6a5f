package com.norvato.emap.pano;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One Haar-style step on the top-left width/scale by height/scale region; pixels outside it keep
 * their input values.
 */
public class WaveletTransform {
	public Bitmap trans(Bitmap bmp, int scale)
	{
		int w = bmp.getWidth()/scale;
		int h = bmp.getHeight()/scale;

		Bitmap newbmp = bmp.copy(Bitmap.Config.ARGB_8888, true); 
		
		
		
		
		// Horizontal pass: the pair average goes to the left half, the difference to the right
		// half.
		for (int y=0;y<h; y++)
			for (int x=0;x+1<w; x+=2)
			{
				//get current pixel value 
				int s1 = bmp.getPixel(x, y);
				int s2 = bmp.getPixel(x+1, y);
				
				
				//transform 
				
				int r2= Color.red(s2) -Color.red(s1);
				int g2= Color.green(s2) -Color.green(s1);
				int b2= Color.blue(s2) -Color.blue(s1);
				
				//transformed color
				r2 = (r2+255)/2;
				g2 = (g2+255)/2;
				b2 = (b2+255)/2;

				//smoothed color
				
				int r1 = (Color.red(s1) +Color.red(s2))/2;
				int g1 = (Color.green(s1) +Color.green(s2))/2;
				int b1 = (Color.blue(s1) +Color.blue(s2))/2;
				
				//set pixel for smoothed result in left hand				
				newbmp.setPixel(x/2,y,Color.argb(255,r1,g1,b1));
				//set pixel for transformed result in right hand
				newbmp.setPixel(x/2+w/2,y,Color.argb(255,r2,g2,b2));
			}
		// The vertical pass reads the horizontal result, so the order of the passes matters.
		bmp = newbmp;
		newbmp = bmp.copy(Bitmap.Config.ARGB_8888, true); 
		
		
		// Vertical pass: averages go to the upper half, differences to the lower half.
		for (int y=0;y+1<h; y+=2)
			for (int x=0;x<w; x++)
			{
				//get current pixel value 
				int s1 = bmp.getPixel(x, y);
				int s2 = bmp.getPixel(x, y+1);
				
				
				//transform 
				
				int r2= Color.red(s2) -Color.red(s1);
				int g2= Color.green(s2) -Color.green(s1);
				int b2= Color.blue(s2) -Color.blue(s1);
				
				//transformed color
				r2 = (r2+255)/2;
				g2 = (g2+255)/2;
				b2 = (b2+255)/2;

				//smoothed color
				
				int r1 = (Color.red(s1) +Color.red(s2))/2;
				int g1 = (Color.green(s1) +Color.green(s2))/2;
				int b1 = (Color.blue(s1) +Color.blue(s2))/2;
				
				//set pixel for smoothed result in upper half				
				newbmp.setPixel(x,y/2,Color.argb(255,r1,g1,b1));
				//set pixel for transformed result in lower half
				newbmp.setPixel(x,y/2+h/2,Color.argb(255,r2,g2,b2));
			}

		
		return newbmp;
		
	}

}

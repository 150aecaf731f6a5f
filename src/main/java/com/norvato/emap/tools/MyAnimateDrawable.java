/*
 * Animated drawable tagged with a cell id and a source bitmap, which setBitmap can replace later.
 * The cell getters split the id at its first underscore.
 */
package com.norvato.emap.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;

import com.norvato.emap.view.innerview.AnimateDrawable;

public class MyAnimateDrawable extends AnimateDrawable{
	String cellId="";
	Bitmap sourceBitmap;
	
	public MyAnimateDrawable(Drawable target, Animation animation,String Id,Bitmap soucre) {
		super(target, animation);
		
		cellId=Id;
		sourceBitmap=soucre;
	}
	public void setBitmap(Bitmap bitmap){
		sourceBitmap=bitmap;
	}
	
	public String GetCellX(){
		// With no underscore, indexOf returns -1 and substring throws here, while GetCellY returns
		// the whole id.
		int uder = cellId.indexOf("_");
		return cellId.substring(0, uder);
	}
	
	public String GetCellY(){
		int uder = cellId.indexOf("_");
		return cellId.substring(uder+1);
	}
	
	public String GetCellId(){
		return cellId;
	}
	public Bitmap GetSourceBitmap(){
		return sourceBitmap;
	}

}

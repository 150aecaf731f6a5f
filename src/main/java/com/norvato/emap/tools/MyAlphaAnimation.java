/*
 * Alpha animation that carries a cell id of the form x_y; the getters split the id at its first
 * underscore, so "12_7" gives "12" and "7".
 */
package com.norvato.emap.tools;

import android.view.animation.AlphaAnimation;

public class MyAlphaAnimation extends  AlphaAnimation{
	String cellId;
	
	public MyAlphaAnimation(float fromAlpha, float toAlpha,String Cellid) {
		super(fromAlpha, toAlpha);
		cellId = Cellid;
	}

	public String GetCellX(){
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
}

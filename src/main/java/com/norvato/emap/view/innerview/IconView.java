package com.norvato.emap.view.innerview;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image view showing the single drawable resource given by id.
 */
public class IconView extends ImageView {
	
	public IconView (Context context, int imgId)
	{
		// initial constructor, MapView delivered as contexts
		super(context);
		this.setImageResource(imgId);
	}
	
}//end class of IconView

/*
 * Builds a text view that lists a feature's attributes over a background drawable given by
 * resource id.
 */
package com.norvato.emap.view.innerview;

import android.content.Context;
import android.widget.TextView;

import com.norvato.emap.sdo.GeoFeature;

public class DialogView extends TextView {
	private GeoFeature mFeature;

	public DialogView(Context context, GeoFeature gf, int bgimgID) {
		super(context);

		mFeature = gf;

		// list every attribute as "name: value" lines
		String info = "";
		String[] attrNames= mFeature.getAttributeNames();
		for(int i=0;i<attrNames.length;i++){
			// Attributes appear in the order getAttributeNames returns them, and each line ends
			// with a newline.
			info=info+attrNames[i]+": "+mFeature.getAttributeValue(attrNames[i])+"\n";
		}
		this.setText(info);
		this.setBackgroundResource(bgimgID);
	}
}

/*
 * Builds an alert dialog describing a point of interest: a map icon, the given title, an image and
 * up to five labelled text rows, with a negative button that dismisses it. Each constructor stores
 * the title, inflates and sets the layout, and looks up the rows. It then gives each supplied
 * field its label prefix, or hides that row with GONE when the string is empty. Rows for fields a
 * constructor does not accept are always hidden. The three constructors differ only in whether
 * they take the address and the phone number.
 */
package com.norvato.emap.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.custservice.R;

public class PoiInfoDialog extends AlertDialog {
	
	private LayoutInflater inflater;
	private View layout;
	private String poiTitle;
	private ImageView poiImg;
	private TextView poiNameTxt;
	private TextView poiCountryTxt;
	private TextView poiTownTxt;
	private TextView poiAddrTxt;
	private TextView poiTelTxt;

	/**
	 * Every string argument must be non-null, since calling length() on null throws
	 * NullPointerException.
	 */
	public PoiInfoDialog(Context context, String title, int imgSrcId, String name, String country, String town, String addr) {
		super(context);
		// The title is stored before setLayout, which passes it to setTitle, and setLayout runs
		// before findViewId, which searches the layout it inflates.
		poiTitle = title;
		setLayout(context);
		findViewId();
		poiImg.setImageResource(imgSrcId);
		
		if(name.length() > 0)
			poiNameTxt.setText("名稱: " + name);
		else
			poiNameTxt.setVisibility(View.GONE);
		if(country.length() > 0)
			poiCountryTxt.setText("縣市: " + country);
		else
			poiCountryTxt.setVisibility(View.GONE);
		if(town.length() > 0)
			poiTownTxt.setText("鄉鎮: " + town);
		else
			poiTownTxt.setVisibility(View.GONE);
		if(addr.length() > 0)
			poiAddrTxt.setText("地址: " + addr);
		else
			poiAddrTxt.setVisibility(View.GONE);
		
		poiTelTxt.setVisibility(View.GONE);
	}
	
	public PoiInfoDialog(Context context, String title, int imgSrcId, String name, String country, String town) {
		super(context);
		poiTitle = title;
		setLayout(context);
		findViewId();
		poiImg.setImageResource(imgSrcId);
		
		if(name.length() > 0)
			poiNameTxt.setText("名稱: " + name);
		else
			poiNameTxt.setVisibility(View.GONE);
		if(country.length() > 0)
			poiCountryTxt.setText("縣市: " + country);
		else
			poiCountryTxt.setVisibility(View.GONE);
		if(town.length() > 0)
			poiTownTxt.setText("鄉鎮: " + town);
		else
			poiTownTxt.setVisibility(View.GONE);
		
		poiAddrTxt.setVisibility(View.GONE);
		poiTelTxt.setVisibility(View.GONE);
	}
	
	public PoiInfoDialog(Context context, String title, int imgSrcId, String name, String country, String town, String addr, String tel) {
		super(context);
		poiTitle = title;
		setLayout(context);
		findViewId();
		poiImg.setImageResource(imgSrcId);
		
		if(name.length() > 0)
			poiNameTxt.setText("名稱: " + name);
		else
			poiNameTxt.setVisibility(View.GONE);
		if(country.length() > 0)
			poiCountryTxt.setText("縣市: " + country);
		else
			poiCountryTxt.setVisibility(View.GONE);
		if(town.length() > 0)
			poiTownTxt.setText("鄉鎮: " + town);
		else
			poiTownTxt.setVisibility(View.GONE);
		if(addr.length() > 0)
			poiAddrTxt.setText("地址: " + addr);
		else
			poiAddrTxt.setVisibility(View.GONE);
		if(tel.length() > 0)
			poiTelTxt.setText("電話: " + tel);
		else
			poiTelTxt.setVisibility(View.GONE);
	}
	
	private void setLayout(Context context) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// The cast throws ClassCastException unless the context is an Activity; the view that the
		// activity holds under poi_info_dialog is passed as the inflation root.
		layout = inflater.inflate(R.layout.poi_info_dialog, (ViewGroup)((Activity)context).findViewById(R.id.poi_info_dialog));
		
        setIcon(android.R.drawable.ic_dialog_map);
    	setTitle(poiTitle);
        setView(layout);
        // The negative button only dismisses the dialog; nothing is reported back to the caller.
        setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        });
	}
	
	private void findViewId() {
		poiImg = (ImageView)layout.findViewById(R.id.poi_image);
		poiNameTxt = (TextView)layout.findViewById(R.id.poi_name);
		poiCountryTxt = (TextView)layout.findViewById(R.id.poi_country);
		poiTownTxt = (TextView)layout.findViewById(R.id.poi_town);
		poiAddrTxt = (TextView)layout.findViewById(R.id.poi_address);
		poiTelTxt = (TextView)layout.findViewById(R.id.poi_tel);
	}
}

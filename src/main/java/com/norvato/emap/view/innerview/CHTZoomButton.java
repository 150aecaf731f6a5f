/*
 * A zoom control for the map: mode 0 shows the zoomin.png asset and zooms in on click, and any
 * other mode shows zoomout.png and zooms out. The button starts invisible and expects its parent
 * to be a MapView. After each zoom it rescales every feature view's eclipse radius and then calls
 * the parent's view-parameter updates.
 */
package com.norvato.emap.view.innerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ZoomButton;

import com.norvato.emap.view.GeoFeatureView;
import com.norvato.emap.view.MapView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CHTZoomButton extends ZoomButton {
	Bitmap zoomButton;
	int zoomMode;
	public CHTZoomButton(Context context, int mode) {
		super(context);
		setVisibility(MapView.INVISIBLE);
		if(mode==0){
			InputStream assetsImage = null ; 
			Bitmap cImage=null;
			// If the asset cannot be opened, the IOException is only logged and cImage stays null,
			// so the button is given a null bitmap.
			try {
					assetsImage = context.getAssets().open("zoomin.png" );
					cImage = BitmapFactory.decodeStream(assetsImage ); 
			} catch (IOException e) { 
				Log.d("Not Found", "could not found zoomin.png in asset folder");
			} finally {
				if (assetsImage != null) {
					try { assetsImage.close(); } catch (IOException e) { }
				}
			}
			zoomButton=cImage;
			
			this.setImageBitmap(zoomButton);
			this.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				MapView mV = (MapView) v.getParent();
				// While the map is in rotate mode the click does nothing.
				if(!mV.getRotateMapMode()){
					mV.zoomIn();
					List<GeoFeatureView> GFVBucket = mV.getAllGeoFeatureViews();
					// Eclipse radii are rescaled before setGFViewParam and setRLViewParm run, so
					// those calls see the new radii.
					for(int i=0;i<GFVBucket.size();i++){
						GFVBucket.get(i).zoomEclipseRadius();
					}
					mV.setGFViewParam();
					mV.setRLViewParm();
				}
			}
			});
		}else {
			InputStream assetsImage = null ; 
			Bitmap cImage=null;
			// Same loading and fallback as the zoom-in branch, with only the asset name and log
			// text changed.
			try {
					assetsImage = context.getAssets().open("zoomout.png" );
					cImage = BitmapFactory.decodeStream(assetsImage ); 
			} catch (IOException e) { 
				Log.d("Not Found", "could not found zoomout.png in asset folder");
			} finally {
				if (assetsImage != null) {
					try { assetsImage.close(); } catch (IOException e) { }
				}
			}
			zoomButton=cImage;
			
			this.setImageBitmap(zoomButton);
			this.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				MapView mV = (MapView) v.getParent();
				if(!mV.getRotateMapMode()){
					mV.zoomOut();
					List<GeoFeatureView> GFVBucket = mV.getAllGeoFeatureViews();
					for(int i=0;i<GFVBucket.size();i++){
						GFVBucket.get(i).zoomEclipseRadius();
					}
					mV.setGFViewParam();
					mV.setRLViewParm();
				}
			}
			});
		}
	}

}

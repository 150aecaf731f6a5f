/*
 * Shows a title-less dialog with a name label, a back row and a WebView that renders a Street View
 * panorama from an HTML page with an inline script. The constructor sets the content, looks up the
 * views, builds the page from the x and y strings, and hands the name and the page to
 * setViewFunction. That method enables JavaScript and DOM storage, loads the page and wires the
 * back row to onBackPressed.
 */
package com.norvato.emap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.custservice.R;

public class StreetViewDialog extends Dialog {
	
	private TextView nameTxt;
	private WebView streetView;
	private LinearLayout backLayout;
	private ImageView backImg;
	private TextView backTxt;

	public StreetViewDialog(Context context, int theme, String name, String x, String y) {
		super(context, theme);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.street_view_dialog);
		
		getViewId();
		setViewFunction(name, setStreetView(x, y));
	}
	
	/**
	 * y becomes the latitude and x the longitude in the LatLng call; both go through toCoordinate,
	 * so only a number literal or NaN reaches the script.
	 */
	private String setStreetView(String x, String y) {
		String embed = "<html> <head> <meta charset='utf-8'> <link href='/maps/documentation/javascript/examples/default.css' rel='stylesheet'>" + 
						"  <script src='https://maps.googleapis.com/maps/api/js?sensor=false'></script> " + 
						" <script>" + 
						"   var panorama;" + 
						"   function initialize() {" + 
						"    var myLocation = new google.maps.LatLng(" + toCoordinate(y) + ", " + toCoordinate(x) + ");" + 
						"    var panoramaOptions = {" + 
						"     position: myLocation," + 
						"    };" + 
						"    panorama = new google.maps.StreetViewPanorama(document.getElementById('pano'),panoramaOptions);" + 
						"   }" + 
						"  </script> </head> <body onload='initialize()'>" + 
						"  <div id='pano' style='width:100%; height:100%; padding:0; margin:0; -webkit-user-modify: read-write-plaintext-only; -webkit-tap-highlight-color:rgba(0,0,0,0)'></div>" + 
						" </body></html>";
        return embed;
	}
	
	/**
	 * Parses, then formats the value again: "25" gives "25.0", while null or text that is not a
	 * number gives "NaN".
	 */
	private static String toCoordinate(String value) {
		if (value == null)
			return "NaN";
		try {
			return String.valueOf(Double.parseDouble(value));
		} catch (NumberFormatException e) {
			return "NaN";
		}
	}
	
	private void getViewId() {
		nameTxt = (TextView)findViewById(R.id.name_txt);
		streetView = (WebView)findViewById(R.id.street_view);
		backLayout = (LinearLayout)findViewById(R.id.back_layout);
		backImg = (ImageView)findViewById(R.id.back_img);
		backTxt = (TextView)findViewById(R.id.back_txt);
	}
	
	private void setViewFunction(String name, String html) {
		nameTxt.setText(name);
		Log.d("Test_StreetViewDialog", html);
		streetView.getSettings().setDefaultTextEncodingName("utf-8");
		streetView.getSettings().setDomStorageEnabled(true);
		streetView.getSettings().setJavaScriptEnabled(true);
        // The page is loaded with the same utf-8 encoding that its meta tag declares.
        streetView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        streetView.setWebViewClient(new MyWebViewClient());
        
        backLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
        	
        });
        // Any action other than ACTION_UP swaps in the pressed image and darker text; returning
        // false lets the click listener still fire.
        backLayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP){
					backImg.setImageResource(R.drawable.border_searchbtn);
					backTxt.setTextColor(Color.LTGRAY);
                } else {
                	backImg.setImageResource(R.drawable.drawer_shadow);
                	backTxt.setTextColor(Color.DKGRAY);
                }
				return false;
			}
        	
        });
	}
	
	/**
	 * Calling loadUrl and returning true keeps every link navigation inside this WebView rather
	 * than handing it to another app.
	 */
	private class MyWebViewClient extends WebViewClient{ 
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url); 
            return true; 
        }
    }
}

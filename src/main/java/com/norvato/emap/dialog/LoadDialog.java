/*
 * Shows a titled loading dialog with a left icon and a cancel row. Tapping the row first notifies
 * the registered OnCancelClickListener, then cancels the dialog. The constructor requests the
 * window feature, sets the content, then looks up the views before wiring their handlers.
 * setCancelable shows or hides the cancel row to match whether the dialog can be cancelled.
 */
package com.norvato.emap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.custservice.R;

public class LoadDialog extends Dialog {
	
	private LinearLayout cancelLayout;
    private ImageView cancelImage;
    private TextView cancelText;
    private OnCancelClickListener mOnCancelClickListener;
	
	public LoadDialog(Context context, int theme) {
		super(context, theme);
		
		// The feature must be requested before setContentView, since Android refuses feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		setContentView(R.layout.leftmenu);
		
		setTitle("資料讀取中");
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 2130837584);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
        		WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		// getViewId must run first because setViewFunction uses the fields it fills.
		getViewId();
		setViewFunction();
	}
	
	private void getViewId() {
		cancelLayout = (LinearLayout)findViewById(R.id.cancel_layout);
        cancelImage = (ImageView)findViewById(R.id.cancelImg);
        cancelText = (TextView)findViewById(R.id.cancelTxt);
	}
	
	private void setViewFunction() {
		cancelLayout.setClickable(true);
        cancelLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mOnCancelClickListener != null)
					mOnCancelClickListener.OnCancelClick();
				cancel();
			}
        	
        });
        // Any action other than ACTION_UP swaps in the pressed icon and darker text; returning
        // false lets the click listener still get the gesture.
        cancelLayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP){
					cancelImage.setImageResource(R.drawable.ic_drawer);
                   	cancelText.setTextColor(Color.LTGRAY);
                } else {
                	cancelImage.setImageResource(R.drawable.ic_launcher);
                   	cancelText.setTextColor(Color.DKGRAY);
                }
				return false;
			}
        	
        });
	}

    @Override
    public void setCancelable(boolean toggle) {
        super.setCancelable(toggle);
        // The row is hidden with GONE when the dialog cannot be cancelled, so no cancel control is
        // offered.
        if (toggle) {
        	cancelLayout.setVisibility(View.VISIBLE);
        } else {
        	cancelLayout.setVisibility(View.GONE);
        }
        cancelLayout.invalidate();
    }
	
	public interface OnCancelClickListener {
        void OnCancelClick();
    }
	public void setOnCancelClickListener(OnCancelClickListener l) {
		mOnCancelClickListener = l;
	}
}

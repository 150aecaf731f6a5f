/*
 * Feeds a list view with travel-mode rows: an icon chosen from each traffic string, the string
 * itself as text, and left and next arrows, all taken from parallel lists indexed by position,
 * with traffic setting the row count. getView reuses each row's ViewHolder tag and reattaches
 * listeners on every bind. A row tap reports its position to OnChooseListener, and the arrows
 * report the neighbouring position to OnSelectListener. A touch listener switches the row
 * background between two resources.
 */
package com.norvato.emap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvonex.custservice.R;

import java.util.ArrayList;

public class GalleryTrafficAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<ViewHolder> mHolder;
	private LayoutInflater mInflater;
	private OnChooseListener mOnChooseListener;
	private OnSelectListener mOnSelectListener;
	/**
	 * Per-row View visibility constants for the arrows; both lists must be at least as long as
	 * traffic.
	 */
	private ArrayList<Integer> left;
	private ArrayList<String> traffic;
	private ArrayList<Integer> next;

	class ViewHolder {
		RelativeLayout trafficLayout;
		ImageView leftImg;
		ImageView trafficImg;
		TextView trafficTxt;
		ImageView nextImg;

		public ViewHolder(RelativeLayout Layout, ImageView image1, ImageView image2, TextView txt, ImageView image3) {
			trafficLayout = Layout;
			leftImg = image1;
			trafficImg = image2;
			trafficTxt = txt;
			nextImg = image3;
		}
	}

	public GalleryTrafficAdapter(Context context, ArrayList<Integer> left, ArrayList<String> traffic, ArrayList<Integer> next) {
		ctx = context;
		mInflater = LayoutInflater.from(ctx);
		mHolder = new ArrayList<ViewHolder>();
		this.left = left;
		this.traffic = traffic;
		this.next = next;
	}

	@Override
	public int getCount() {
		return traffic.size();
	}

	@Override
	public Object getItem(int position) {
		return traffic.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int index = position;
		ViewHolder holder;
		if (convertView == null) {
			// New rows are inflated and their five child views cached in the tag; recycled rows
			// reuse the cached holder.
			convertView = mInflater.inflate(R.layout.fragment_main_dummy, null);
			holder = new ViewHolder((RelativeLayout) convertView.findViewById(R.id.traffic_layout), (ImageView) convertView.findViewById(R.id.left_img), (ImageView) convertView.findViewById(R.id.traffic_img),
					(TextView) convertView.findViewById(R.id.traffic_txt), (ImageView) convertView.findViewById(R.id.next_img));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.trafficLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnChooseListener != null) {
					mOnChooseListener.OnChoose(index);
				}
			}
		});

		holder.trafficLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_UP selects one background and every other action, including DOWN and
				// MOVE, selects the other; returning false lets the row's click listener still
				// fire.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					((RelativeLayout) v).setBackgroundResource(2130837537);
				}
				else{
					((RelativeLayout) v).setBackgroundResource(2130837539);
				}
				return false;
			}
		});

		holder.leftImg.setVisibility(left.get(position));

		holder.leftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnSelectListener != null) {
					// Unbounded: the first row reports -1 and the last row's next arrow reports
					// traffic.size(), so the listener has to range-check.
					mOnSelectListener.OnSelect(index - 1);
				}
			}
		});

		// Substring match, so any traffic string containing this label anywhere gets
		// R.drawable.indicator, while all other strings share one fixed resource.
		if (traffic.get(position).contains("汽車")) {
			holder.trafficImg.setImageResource(R.drawable.indicator);
		} else {
			holder.trafficImg.setImageResource(2130837519);
		}
		
		holder.trafficTxt.setText(traffic.get(position));

		holder.nextImg.setVisibility(next.get(position));

		holder.nextImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnSelectListener != null) {
					mOnSelectListener.OnSelect(index + 1);
				}
			}
		});

		return convertView;
	}

	public void setOnChooseListener(OnChooseListener containerDialog) {
		mOnChooseListener = containerDialog;
	}
	
	public void setOnSelectListener(OnSelectListener containerDialog) {
		mOnSelectListener = containerDialog;
	}

	public interface OnChooseListener {
		void OnChoose(int position);
	}
	
	public interface OnSelectListener {
		void OnSelect(int position);
	}
}

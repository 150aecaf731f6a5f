/*
 * Feeds a list view with route-step rows: a direction image, a name, a distance text, and left and
 * next arrows, taken from parallel lists indexed by position, with name setting the row count.
 * getView reuses each row's ViewHolder tag and reattaches listeners on every bind. Tapping the row
 * reports its own position to OnChooseListener, while the arrows report a neighbouring position to
 * OnSelectListener, clamped to the list's ends.
 */
package com.norvato.emap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvonex.custservice.R;

import java.util.ArrayList;

public class GalleryRouteAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<ViewHolder> mHolder;
	private LayoutInflater mInflater;
	private OnChooseListener mOnChooseListener;
	private OnSelectListener mOnSelectListener;
	/**
	 * left and next hold View visibility constants per row; way holds direction labels and dist
	 * holds display text, and each list needs an entry for every name.
	 */
	private ArrayList<Integer> left;
	private ArrayList<String> way;
	private ArrayList<String> name;
	private ArrayList<String> dist;
	private ArrayList<Integer> next;

	class ViewHolder {
		RelativeLayout routeLayout;
		ImageView leftImg;
		ImageView wayImg;
		TextView nameTxt;
		TextView distTxt;
		ImageView nextImg;

		public ViewHolder(RelativeLayout Layout, ImageView image1, ImageView image2, TextView txt1, TextView txt2, ImageView image3) {
			routeLayout = Layout;
			leftImg = image1;
			wayImg = image2;
			nameTxt = txt1;
			distTxt = txt2;
			nextImg = image3;
		}
	}

	public GalleryRouteAdapter(Context context, ArrayList<Integer> left, ArrayList<String> way, ArrayList<String> name, ArrayList<String> dist, ArrayList<Integer> next) {
		ctx = context;
		mInflater = LayoutInflater.from(ctx);
		mHolder = new ArrayList<ViewHolder>();
		this.left = left;
		this.way = way;
		this.name = name;
		this.dist = dist;
		this.next = next;
	}

	@Override
	public int getCount() {
		return name.size();
	}

	@Override
	public Object getItem(int position) {
		return name.get(position);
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
			// New rows are inflated and their six child views cached in the tag; recycled rows
			// reuse the cached holder.
			convertView = mInflater.inflate(R.layout.empty, null);
			holder = new ViewHolder((RelativeLayout) convertView.findViewById(R.id.row_layout), (ImageView) convertView.findViewById(R.id.left_img), (ImageView) convertView.findViewById(R.id.way_img),
					(TextView) convertView.findViewById(R.id.name_txt), (TextView) convertView.findViewById(R.id.info_txt), (ImageView) convertView.findViewById(R.id.next_img));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.leftImg.setVisibility(left.get(position));

		// Rebound on each call so that index refers to the position the row currently shows.
		holder.leftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnSelectListener != null) {
					// Clamps at the first row: index 3 selects 2, but index 0 selects 0 again
					// rather than -1.
					if (index > 0) {
						mOnSelectListener.OnSelect(index - 1);
					} else {
						mOnSelectListener.OnSelect(0);
					}
				}
			}
		});

		// Labels are matched by exact equality against seven fixed direction strings, each
		// choosing its own image resource; a label matching none leaves wayImg unchanged in this
		// bind.
		if (way.get(position).equals("直走")) {
			holder.wayImg.setImageResource(2130837526);
		} else if (way.get(position).equals("左轉")) {
			holder.wayImg.setImageResource(2130837522);
		} else if (way.get(position).equals("右轉")) {
			holder.wayImg.setImageResource(2130837523);
		} else if (way.get(position).equals("偏左轉")) {
			holder.wayImg.setImageResource(2130837524);
		} else if (way.get(position).equals("偏右轉")) {
			holder.wayImg.setImageResource(2130837525);
		} else if (way.get(position).equals("左迴轉")) {
			holder.wayImg.setImageResource(2130837527);
		} else if (way.get(position).equals("右迴轉")) {
			holder.wayImg.setImageResource(2130837528);
		}

		holder.nameTxt.setText(name.get(position));

		holder.distTxt.setText(dist.get(position));

		holder.nextImg.setVisibility(next.get(position));

		holder.nextImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnSelectListener != null) {
					// Clamps at the last row: with five names, index 2 selects 3 and index 4
					// selects 4 again.
					if (index < name.size() - 1) {
						mOnSelectListener.OnSelect(index + 1);
					} else {
						mOnSelectListener.OnSelect(index);
					}
				}
			}
		});

		// Tapping anywhere on the row reports the row's own position, without clamping.
		holder.routeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnChooseListener != null) {
					mOnChooseListener.OnChoose(index);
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

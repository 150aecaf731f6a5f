/*
 * Feeds a list view with rows that each show a message, an optional progress spinner, and left and
 * next arrow images, all taken from parallel lists indexed by position. msg sets the row count, so
 * left and next must be at least as long. Each getView binds a new or recycled row through its
 * ViewHolder tag and reattaches listeners. Tapping the row reports its position to
 * OnChooseListener, and the arrows report the neighbouring position to OnSelectListener.
 */
package com.norvato.emap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvonex.custservice.R;

import java.util.ArrayList;

public class GalleryProgressAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<ViewHolder> mHolder;
	private LayoutInflater mInflater;
	private OnChooseListener mOnChooseListener;
	private OnSelectListener mOnSelectListener;
	/**
	 * Entries are passed straight to setVisibility, so they must be View.VISIBLE, INVISIBLE or
	 * GONE values.
	 */
	private ArrayList<Integer> left;
	private ArrayList<String> msg;
	/**
	 * One visibility value applied to the progress bar of every row.
	 */
	private int showProgress;
	private ArrayList<Integer> next;

	class ViewHolder {
		RelativeLayout progressLayout;
		ImageView leftImg;
		ProgressBar progressBar;
		TextView progressTxt;
		ImageView nextImg;

		public ViewHolder(RelativeLayout Layout, ImageView image1, ProgressBar progress, TextView text, ImageView image2) {
			progressLayout = Layout;
			progressBar = progress;
			leftImg = image1;
			progressTxt = text;
			nextImg = image2;
		}
	}

	public GalleryProgressAdapter(Context context, ArrayList<Integer> left, int showProgress, ArrayList<String> msg, ArrayList<Integer> next) {
		ctx = context;
		mInflater = LayoutInflater.from(ctx);
		mHolder = new ArrayList<ViewHolder>();
		this.left = left;
		this.showProgress = showProgress;
		this.msg = msg;
		this.next = next;
	}

	@Override
	public int getCount() {
		return msg.size();
	}

	@Override
	public Object getItem(int position) {
		return msg.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int index = position;
		ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// child views are cached in the tag; otherwise the cached holder is reused, avoiding
		// repeated findViewById calls.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.actionbar_indeterminate_progress, null);
			holder = new ViewHolder((RelativeLayout) convertView.findViewById(R.id.progress_layout), (ImageView) convertView.findViewById(R.id.left_img), (ProgressBar) convertView.findViewById(R.id.progress_bar),
					(TextView) convertView.findViewById(R.id.progress_txt), (ImageView) convertView.findViewById(R.id.next_img));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Listeners are replaced on every bind because a recycled row would otherwise keep the
		// position of the item it last showed.
		holder.progressLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnChooseListener != null) {
					mOnChooseListener.OnChoose(index);
				}
			}
		});

		holder.progressLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					((RelativeLayout) v).setBackgroundResource(2130837537);
				}
				else{
					((RelativeLayout) v).setBackgroundResource(2130837539);
				}
				// Returning false leaves the event unconsumed, so the click listener above still
				// fires after the background swap; ACTION_UP picks one background and every other
				// action picks the other.
				return false;
			}
		});

		holder.leftImg.setVisibility(left.get(position));

		holder.leftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnSelectListener != null) {
					// Not bounded: row 0 reports -1 and the last row's next arrow reports
					// getCount(), so the listener has to range-check.
					mOnSelectListener.OnSelect(index - 1);
				}
			}
		});

		holder.progressBar.setVisibility(showProgress);

		holder.progressTxt.setText(msg.get(position));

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

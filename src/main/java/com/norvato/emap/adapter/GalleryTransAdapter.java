/*
 * Backs a list or gallery view with one row per position of several parallel lists: background
 * resource, left and next arrow visibility, picture resource, name, whether to show info, and info
 * text. getView inflates or reuses a row, binds that position's values and wires three click
 * handlers. The left arrow reports the previous index and the next arrow the following index to
 * the OnSelectListener, while tapping the row reports its own index to the OnChooseListener.
 * getCount follows the name list, so every other list must be at least that long.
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

public class GalleryTransAdapter extends BaseAdapter {
	
	private Context ctx;
	private OnSelectListener mOnSelectListener;
	private OnChooseListener mOnChooseListener;
	private LayoutInflater mInflater;
	private ArrayList<ViewHolder> mHolder;
	
	/**
	 * Per-row lists indexed by adapter position; left and next hold View visibility constants that
	 * go straight to setVisibility.
	 */
	private ArrayList<Integer> background;
	private ArrayList<Integer> left;
	private ArrayList<Integer> pic;
	private ArrayList<String> name;
	private ArrayList<Boolean> _showInfo;
	private ArrayList<String> info;
	private ArrayList<Integer> next;
	
	public GalleryTransAdapter(Context context, ArrayList<Integer> background, ArrayList<Integer> left, ArrayList<Integer> pic, ArrayList<String> name, 
			ArrayList<Boolean> _showInfo, ArrayList<String> info, ArrayList<Integer> next) {
		ctx = context;
		mInflater = LayoutInflater.from(context);
		mHolder = new ArrayList<ViewHolder>();
		
		this.background = background;
		this.left = left;
		this.pic = pic;
		this.name = name;
		this._showInfo = _showInfo;
		this.info = info;
		this.next = next;
	}
	
	/**
	 * Variant without backgrounds: adds one entry of the same fixed drawable id per name, so the
	 * background list matches getCount.
	 */
	public GalleryTransAdapter(Context context, ArrayList<Integer> left, ArrayList<Integer> pic, ArrayList<String> name, 
			ArrayList<Boolean> _showInfo, ArrayList<String> info, ArrayList<Integer> next) {
		ctx = context;
		mInflater = LayoutInflater.from(context);
		mHolder = new ArrayList<ViewHolder>();
		
		this.background = new ArrayList<Integer>();
		for(int i=0; i<name.size(); i++)
			this.background.add(2130837537);
		
		this.left = left;
		this.pic = pic;
		this.name = name;
		this._showInfo = _showInfo;
		this.info = info;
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
		final ViewHolder holder;
		
		// A row is inflated only when no recycled view is offered; the ViewHolder kept as the tag
		// spares the findViewById lookups when the row is reused.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.empty, null);
			holder = new ViewHolder((RelativeLayout)convertView.findViewById(R.id.row_layout), 
					(ImageView)convertView.findViewById(R.id.left_img), (ImageView)convertView.findViewById(R.id.way_img),
					(TextView)convertView.findViewById(R.id.name_txt), (TextView)convertView.findViewById(R.id.info_txt),
					(ImageView)convertView.findViewById(R.id.next_img));
			convertView.setTag(holder);
		} else
			holder = (ViewHolder)convertView.getTag();
		
		holder.transLayout.setBackgroundResource(background.get(position));
		
		// Listeners are replaced on every bind because a recycled row may have shown another
		// position; each one captures this call's index.
		holder.leftImg.setVisibility(left.get(position));
		holder.leftImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The first row has no previous entry, so a tap at index 0 does nothing while a
				// tap at index 3 reports 2.
				if(mOnSelectListener != null && index > 0)
					mOnSelectListener.OnSelect(index-1);
			}
		});
		
		holder.wayImg.setImageResource(pic.get(position));
		
		holder.nameTxt.setText(name.get(position));
		
		// Visibility is set in both branches because a recycled row may keep the state of an
		// earlier position; GONE also frees the row's space.
		if(_showInfo.get(position)) {
			holder.infoTxt.setText(info.get(position));
			holder.infoTxt.setVisibility(View.VISIBLE);
		} else 
			holder.infoTxt.setVisibility(View.GONE);
		
		holder.nextImg.setVisibility(next.get(position));
		holder.nextImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Reports index+1 only when that entry exists: with 5 names, a tap at index 4 does
				// nothing.
				if(mOnSelectListener != null && index+1 < name.size())
					mOnSelectListener.OnSelect(index+1);
			}
		});
		
		holder.transLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mOnChooseListener != null)
					mOnChooseListener.OnChoose(index);
			}
		});
		
		return convertView;
	}
	
	public interface OnChooseListener {
		public void OnChoose(int index);
	}
	public void setOnChooseListener(OnChooseListener l) {
		mOnChooseListener = l;
	}
	
	public interface OnSelectListener {
		public void OnSelect(int index);
	}
	public void setOnSelectListener(OnSelectListener l) {
		mOnSelectListener = l;
	}
	
	/**
	 * Holds the six child views of one row; one instance is made per inflated row and found again
	 * through the view tag.
	 */
	class ViewHolder {
		RelativeLayout transLayout;
		ImageView leftImg;
		ImageView wayImg;
		TextView nameTxt;
		TextView infoTxt;
		ImageView nextImg;
		
		public ViewHolder(RelativeLayout transLayout, ImageView leftImg, ImageView wayImg, TextView nameTxt, 
				TextView infoTxt, ImageView nextImg) {
			this.transLayout = transLayout;
			this.leftImg = leftImg;
			this.wayImg = wayImg;
			this.nameTxt = nameTxt;
			this.infoTxt = infoTxt;
			this.nextImg = nextImg;
		}
	}
}

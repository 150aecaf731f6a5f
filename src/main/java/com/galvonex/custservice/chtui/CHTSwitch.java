/*
 * A switch-style row that inflates chtswitch into itself, shows an on or off image beside a label,
 * and flips its checked state on each tap. The XML constructor reads on/off, text, color and font
 * size from attributes and passes them to init. init sets the image, its accessibility description
 * and the label, then makes the inflated row the click target. onClick toggles checked, updates
 * the image to match, and then calls callOnClick, so a listener set on the switch itself sees the
 * new state. setChecked changes the state and image without notifying that listener.
 */
package com.galvonex.custservice.chtui;

import app.resources.StyleableIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.custservice.R;
import com.galvonex.custservice.utils.utilitys;

/**
 * checked always matches the image shown, because init, onClick and setChecked each set both
 * together.
 */
public class CHTSwitch extends LinearLayout implements View.OnClickListener {
    public LinearLayout row;
    public boolean checked = false;


    public CHTSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Indices are on/off 0, text 1, color 2 and font size 3, and must match the order in
        // StyleableIds.attrIds036. Defaults are off, black and 16.
        TypedArray switchAttr = context.obtainStyledAttributes(attrs, StyleableIds.attrIds036, 0, 0);

        // A missing text attribute yields null, which the label shows as empty.
        String text = switchAttr.getString(1);
        boolean onOff = switchAttr.getBoolean(0, false);
        int fontSize = switchAttr.getInt(3, 16);
        int fontColor = switchAttr.getColor(2, Color.BLACK);
        // 記得釋放資源
        switchAttr.recycle();
        init(context, text, onOff, fontSize, fontColor);
    }

    public void init(Context context, String text, boolean onOff,  int fontSize, int fontColor){
        // 設定此元件為水平線性展開(橫向展開)
        this.setOrientation(LinearLayout.HORIZONTAL);

        // 設定此元件的子元件對齊方式為中間對齊
        this.setGravity(Gravity.CENTER_VERTICAL);

        // 指定資源檔佈局為參數layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chtswitch, this,true);

        // The font size is divided by this scale before setTextSize. For example, 16 at a scale of
        // 1.25 is set as 12.8.
        float scale = utilitys.getInstance().getFontScale();

        row = (LinearLayout) getChildAt(0);

        ImageView onOffImg = (ImageView) row.findViewById(R.id.onOff);
        checked = onOff;
        if (onOff){
            onOffImg.setImageResource(R.drawable.ctlighton);
            onOffImg.setContentDescription("切換開關，目前為開啟");
        }else{
            onOffImg.setImageResource(R.drawable.ctlightoff);
            onOffImg.setContentDescription("切換開關，目前為關閉");
        }
        TextView label = (TextView) row.findViewById(R.id.title);
        label.setText(text);
        label.setTextColor(fontColor);
        label.setTextSize(fontSize / scale);

        // Taps land on the inflated row, not on this view, so onClick runs only for taps on the
        // row.
        row.setOnClickListener(this);
    }

    public boolean isChecked() {
        return checked;
    }

    public LinearLayout getLinearLayout(){
        return ((LinearLayout) getChildAt(0) );
    }
    public String getText(){
        return ((TextView) ((LinearLayout) getChildAt(0) ).findViewById(R.id.title)  ).getText().toString();
    }


    @Override
    public void onClick(View view) {
        // row is assigned in init, so it is null only before init has run.
        if (row == null) return;

        ImageView onOffImg = (ImageView) row.findViewById(R.id.onOff);
        checked = !checked;
        if (checked){
            onOffImg.setImageResource(R.drawable.ctlighton);
            onOffImg.setContentDescription("切換開關，目前為開啟");
        }else{
            onOffImg.setImageResource(R.drawable.ctlightoff);
            onOffImg.setContentDescription("切換開關，目前為關閉");
        }
        // callOnClick runs the OnClickListener registered on this switch, not on the row, after
        // checked has already changed.
        super.callOnClick();

    }

    /**
     * Looks the row up again through the first child rather than the row field, and it does not
     * call callOnClick.
     */
    public void setChecked(boolean bool){
        LinearLayout temp = (LinearLayout) getChildAt(0);
        checked = bool;
        ImageView onOffImg = (ImageView) temp.findViewById(R.id.onOff);
        if (checked){
            onOffImg.setImageResource(R.drawable.ctlighton);
            onOffImg.setContentDescription("切換開關，目前為開啟");
        }else{
            onOffImg.setImageResource(R.drawable.ctlightoff);
            onOffImg.setContentDescription("切換開關，目前為關閉");
        }
    }
}

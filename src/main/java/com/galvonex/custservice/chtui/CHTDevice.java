/*
 * A row view that inflates the chtdevice layout into itself and fills its title, device name and
 * customer number text views. The constructor calls bind right away. bind also keeps the name and
 * number in fields, so getCustNO can return the number later.
 */
package com.galvonex.custservice.chtui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.custservice.R;

public class CHTDevice extends LinearLayout {
    public String name = "" , custNo = "";
    public Context context = null;

    public CHTDevice(Context context, String name, String custNo,  String title, boolean checked ) {
        super(context, null);
        bind(context, name, custNo, title, checked);
    }

    public void bind(Context context, String name, String custno, String title, boolean checked){
        this.name = name; this.custNo = custno;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chtdevice, this, true);

        // Inflating with attach set to true adds the layout as this view's first child, so the
        // three text views are looked up inside that child.
        LinearLayout row = (LinearLayout) getChildAt(0);
        TextView tvTitle = (TextView) row.findViewById(R.id.title);
        TextView tvName = (TextView) row.findViewById(R.id.deviceName);
        TextView tvCustNo = (TextView) row.findViewById(R.id.custNo);

        tvTitle.setText(title);
        tvName.setText(name);
        tvCustNo.setText(custno);

    }

    public String getCustNO(){
        return custNo;
    }
}

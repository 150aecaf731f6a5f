/*
 * Stand-in for the double-click helper library (com.pedromassango.doubleclick, served only by JitPack).
 */
package com.pedromassango.doubleclick;

import android.view.View;

public interface DoubleClickListener {
    void onSingleClick(View view);

    void onDoubleClick(View view);
}

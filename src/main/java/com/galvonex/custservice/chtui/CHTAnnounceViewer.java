/*
 * An empty LinearLayout subclass whose only constructor passes a null context.
 */
package com.galvonex.custservice.chtui;

import android.widget.LinearLayout;

public class CHTAnnounceViewer extends LinearLayout {

    protected CHTAnnounceViewer() {
        super(null);

    }
}

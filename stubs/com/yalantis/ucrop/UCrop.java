/*
 * Stand-in for UCrop (com.yalantis.ucrop.UCrop, served only by JitPack): the image-crop screen's request code and
 * the reading of its result. Just the members the app calls.
 */
package com.yalantis.ucrop;

import android.content.Intent;
import android.net.Uri;

public class UCrop {
    /** Request code the crop screen is started with. */
    public static final int REQUEST_CROP = 69;
    /** Result extra that carries the cropped image's Uri. */
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";

    /** The cropped image's Uri from the crop screen's result, or null. */
    public static Uri getOutput(Intent intent) {
        return intent == null ? null : (Uri) intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }
}

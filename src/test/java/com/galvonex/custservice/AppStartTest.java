package com.galvonex.custservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppRunner.class)
public class AppStartTest {

    @Test
    public void applicationComesFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CHTConst);
    }

    @Test
    public void scannerHandsTheScannedCodeBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class)
                .putExtra("ScannerTitle", "Scan");
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();

        activity.handleResult(new Result("TWQR-0042", null, null, BarcodeFormat.QR_CODE));

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("TWQR-0042", shadow.getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}

/*
 * Barcode scanning screen built on ZXingScannerView. The camera runs only between onResume and
 * onPause. The first decoded result goes back to the caller as the SCAN_RESULT extra with
 * RESULT_OK, and the screen then finishes. The title comes from the ScannerTitle extra, and the
 * back image closes the screen without setting a result.
 */
package com.galvonex.custservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.Result;

import androidx.appcompat.app.AppCompatActivity;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    public me.dm7.barcodescanner.zxing.ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        scannerView = (ZXingScannerView) findViewById(R.id.zxscan);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start. If the extra is missing it is null, and the title is set to null.
        String ScannerTitle = getIntent().getStringExtra("ScannerTitle");
        this.setTitle(ScannerTitle);
        ImageView title_f1 = (ImageView) findViewById(R.id.title_back);
        title_f1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set on this path, so the caller receives the activity default,
                // RESULT_CANCELED.
                ScannerActivity.this.finish();
            }
        });
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with scannerView.startCamera() in onResume, so the two run once per foreground period.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler and autofocus are set again on every resume, before scannerView.startCamera().
        scannerView.setResultHandler(this);
        scannerView.setAutoFocus(true);
        scannerView.startCamera();
    }
    @Override
    public void handleResult(Result rawResult) {
        Intent intentResult = new Intent();
        // Only the decoded text is returned; the barcode format and raw bytes in Result are
        // dropped.
        intentResult.putExtra("SCAN_RESULT",rawResult.getText());
        setResult(RESULT_OK,intentResult);
        // Finishing right after the first result means later decodes from the still-running camera
        // never reach the caller.
        finish();
    }
}

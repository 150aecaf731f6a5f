/*
 * Offline screen. It warns with a snackbar when opened without a network. The return-home tab and
 * the back key both lead to proceedIfOnline. When the network is available, proceedIfOnline raises
 * every reload flag on utilitys, opens MainActivity and closes itself. Otherwise it shows the
 * warning again.
 */
package com.galvonex.custservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galvonex.custservice.utils.utilitys;
import com.google.android.material.snackbar.Snackbar;

import androidx.appcompat.app.AppCompatActivity;

public class NOInternetActivity extends AppCompatActivity implements View.OnClickListener{
    public String logTag = "CHT-"+this.getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);

        if(!utilitys.getInstance().isNetworkAvailable(NOInternetActivity.this)){
            showNoNetworkSnackbar();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the return-home tab triggers the check; clicks on any other view are ignored.
        if (v.getId() == R.id.tab_return_home) {
            proceedIfOnline();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never simply closes this screen; it leaves only when the
        // network check passes.
        proceedIfOnline();
    }

    public final void proceedIfOnline() {
        if (utilitys.getInstance().isNetworkAvailable(NOInternetActivity.this)) {
            // The flags are set before startActivity, so they are already true when MainActivity
            // is launched.
            utilitys.getInstance().pendingReloadMain = true;
            utilitys.getInstance().billReload = true;
            utilitys.getInstance().eShopReload = true;
            utilitys.getInstance().overviewReload = true;
            utilitys.getInstance().myReload = true;
            utilitys.getInstance().hamiReload = true;
            utilitys.getInstance().mediaReload = true;
            utilitys.getInstance().storeReload = true;
            Intent intent = new Intent(NOInternetActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            showNoNetworkSnackbar();
        }
    }

    public final void showNoNetworkSnackbar() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "網路連線不穩", Snackbar.LENGTH_LONG);
        // snackbar_text is the Material snackbar's own message view. The cloud-off icon goes at
        // its start, spaced by the customer_modal_padding dimension.
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_cloud_off_24, 0, 0, 0);
        tv.setCompoundDrawablePadding(NOInternetActivity.this.getResources().getDimensionPixelOffset(R.dimen.customer_modal_padding));
        snackbar.show();
    }
}

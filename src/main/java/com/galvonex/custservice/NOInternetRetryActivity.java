/*
 * Offline screen with an enforced wait. It counts down from the countdown_seconds extra, 10 by
 * default, and keeps retry disabled meanwhile. When the countdown ends, the retry card or back key
 * raises every reload flag on utilitys and opens MainActivity. The static instance lets other code
 * ask whether the countdown is still running and close the screen only in that phase.
 */
package com.galvonex.custservice;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.galvonex.custservice.utils.utilitys;

import androidx.appcompat.app.AppCompatActivity;

public class NOInternetRetryActivity extends AppCompatActivity implements View.OnClickListener {
    public String logTag = "CHT-"+this.getClass().getSimpleName();
    public TextView countdownText;
    public TextView retryText;
    public CardView retryCard;
    public CountDownTimer countDownTimer;
    /**
     * False while the countdown runs. It gates the click handler, the back key and the two static
     * helpers.
     */
    public boolean retryEnabled = false;

    /**
     * Set in onCreate and set to null in every onDestroy.
     */
    public static NOInternetRetryActivity instance = null;
    /**
     * True only during the countdown; once retry is enabled it returns false even though the
     * screen is still visible.
     */
    public static boolean isShowing() {
        return instance != null && !instance.retryEnabled;
    }

    /**
     * After the countdown the screen is left open, so the user must retry by hand.
     */
    public static void finishIfShowing() {
        if (instance != null && !instance.retryEnabled) {
            instance.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_no_internet_retry);

        countdownText = findViewById(R.id.no_internet_retry_countdown);
        retryText = findViewById(R.id.tab_return_home_text);
        retryCard = findViewById(R.id.tab_return_home_retry);
        retryCard.setOnClickListener(this);

        // Without the extra the wait is 10 seconds.
        int seconds = getIntent().getIntExtra("countdown_seconds", 10);
        startCountdown(seconds);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tab_return_home_retry && retryEnabled) {
            launchMainActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // During the countdown, back does nothing, because super is not called.
        if (retryEnabled) {
            launchMainActivity();
        }
    }

    public final void disableRetry() {
        retryEnabled = false;
        retryCard.setClickable(false);
        retryText.setBackground(getResources().getDrawable(R.drawable.no_internet_tab_greenish_border));
        retryText.setTextColor(getResources().getColor(R.color.greenish_border));
    }

    public final void enableRetry() {
        retryEnabled = true;
        retryCard.setClickable(true);
        retryText.setBackground(getResources().getDrawable(R.drawable.no_internet_tab_green_background));
        retryText.setTextColor(getResources().getColor(android.R.color.white));
    }

    public final void startCountdown(int seconds) {
        disableRetry();
        countdownText.setVisibility(View.VISIBLE);
        countdownText.setText(seconds + " 秒後可重新載入");
        // The long multiply keeps a large seconds value from overflowing int. For 10 seconds the
        // timer runs 10000 ms and ticks every 1000 ms. Each tick floors the remaining time, so
        // 9999 ms shows as 9.
        countDownTimer = new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long remaining = millisUntilFinished / 1000;
                countdownText.setText(remaining + " 秒後可重新載入");
            }

            @Override
            public void onFinish() {
                // Hides the countdown line and unlocks retry at the same moment.
                countdownText.setVisibility(View.GONE);
                enableRetry();
            }
        }.start();
    }

    /**
     * Sets the same reload flags as NOInternetActivity.proceedIfOnline, but checks no network
     * first.
     */
    private void launchMainActivity() {
        utilitys.getInstance().pendingReloadMain = true;
        utilitys.getInstance().billReload = true;
        utilitys.getInstance().eShopReload = true;
        utilitys.getInstance().overviewReload = true;
        utilitys.getInstance().myReload = true;
        utilitys.getInstance().hamiReload = true;
        utilitys.getInstance().mediaReload = true;
        utilitys.getInstance().storeReload = true;
        Intent intent = new Intent(NOInternetRetryActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching this activity's views after it is
        // destroyed.
        if (countDownTimer != null)
            countDownTimer.cancel();
        instance = null;
    }
}

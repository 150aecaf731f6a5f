/*
 * Draws a circular percentage gauge in layers: an outer disc, a full background disc, a pie slice
 * whose colour tracks the level, an inner disc that hides the slice's middle so only a band shows,
 * then an optional centre icon and percent text. Progress is set at once through setProgress or
 * setProgressBar, or animated by setStepProgress, whose thread posts each step to a main-looper
 * handler that stores it and invalidates. size and diameter are fixed in the constructor and read
 * by every draw, including getBitmap's off-screen render.
 */
package com.galvonex.custservice.chtui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.galvonex.custservice.R;
import com.galvonex.custservice.utils.utilitys;

@SuppressWarnings("deprecation")
public class CirclePercentView extends View {

    public Context context;

    /**
     * Stored unclamped; onDraw reads it as a share of max for the slice and prints it as the
     * number.
     */
    public int progress; // 進度

    /**
     * Divisor of the sweep angle in onDraw; zero would throw an ArithmeticException from the
     * integer division.
     */
    public int max = 100; // 最大進度

    public boolean showIcon = true;

    public boolean showText = false;

    public Drawable baseDrawable; // 底圖

    public Drawable iconDrawable; // 中心圖

    /**
     * Side of the square drawing area and of the bitmap from getBitmap; onDraw scales its fixed
     * layout numbers by size / 144.
     */
    public int size; // 外圓圖示 size

    public int diameter; // 內圓直徑

    public Paint fillPaint; // 填滿 paint

    public Paint progressPaint; // 進度條 paint

    public Paint ringPaint; // 外圓 paint

    public Paint innerPaint; // 內圓 paint

    public Paint textPaint; // 文字 paint

    public Rect iconBounds = new Rect();

    public RectF arcBounds = new RectF();

    /**
     * isCircle only picks the ring colour; onDraw resets the slice and text colours on every draw,
     * so only the ring, fill and inner colours set here last.
     */
    public CirclePercentView(Context context, boolean needToCompared, boolean isSelected, boolean isCircle) {
        super(context);

        this.context = context;

        Resources resources = getResources();
        int fillColor = resources.getColor(R.color.cht_wtjpj_radial_lightgrey);
        resources.getColor(2131034930);
        int innerColor = resources.getColor(R.color.gray_progress_1);
        int progressColor = resources.getColor(R.color.cht_wtjpj_radial_green);
        int ringColor = isCircle ? resources.getColor(2131034930) : resources.getColor(R.color.gray_4);

        baseDrawable = resources.getDrawable(R.drawable.wtjp_radial);
        iconDrawable = resources.getDrawable(R.drawable.wtjp_bars_ic);
        iconDrawable.setCallback(this);

        size = baseDrawable.getIntrinsicWidth();

        diameter = resources.getDimensionPixelSize(R.dimen.circle_percentview_diameter); // 內圓直徑

        // 填滿 paint
        fillPaint = new Paint();
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);

        // 進度條 paint
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);

        // 外圓 paint
        ringPaint = new Paint();
        ringPaint.setColor(ringColor);
        ringPaint.setAntiAlias(true);

        // 內圓 paint
        innerPaint = new Paint();
        innerPaint.setColor(innerColor);
        innerPaint.setAntiAlias(true);

        float fontDensity = utilitys.getInstance().getFontScale();
        // 文字 paint
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(24/fontDensity);
    }

    public Bitmap getBitmap()
    {
        setBackgroundColor(0);
        setBackgroundColor(Color.GRAY);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        return bitmap;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Stores the value as given and schedules a redraw that reads it; invalidate belongs on the UI
     * thread, so background updates go through setStepProgress and its handler.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressBar(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A 144 px base image gives scale 1; a 216 px one gives 1.5, so the 24 px margin becomes
        // 36.
        float scale = (float) size / 144;
        int baseMargin = (int) (24 * scale);

        iconBounds.set(
                baseMargin, // left
                baseMargin, // top
                diameter - baseMargin, // right
                diameter - baseMargin // bottom
        );

        iconBounds.offset(
                (size - diameter) / 2, // int dx
                (size - diameter) / 2 // int dy
        );

        arcBounds.set(
                (float)-0.5, // left
                (float)-0.5, // top
                (float) diameter + (float)0.5, // right
                (float) diameter + (float)0.5  // bottom
        );

        arcBounds.offset(
                (size - diameter) / 2, // float dx
                (size - diameter) / 2 // float dy
        );

        // 外圓
        canvas.drawCircle(
                size / 2,
                size / 2,
                diameter / 2,
                ringPaint);

        // 填滿
        canvas.drawArc(arcBounds, 0, 360, true, fillPaint);

        // 進度條
        if (progress < 10) {
            // The colour is chosen again on every draw because the paint keeps the last one. Below
            // 10 is red, 10 to 29 yellow, 30 and up green.
            progressPaint.setColor(getResources().getColor(R.color.cht_wtjpj_radial_red));
        } else if (progress < 30) {
            progressPaint.setColor(getResources().getColor(R.color.pjpercent_yellow));
        } else {
            progressPaint.setColor(getResources().getColor(R.color.cht_wtjpj_radial_green));
        }

        // Sweeps clockwise from twelve o'clock, and integer division drops fractions, so progress
        // 33 gives 11880 / 100 = 118 degrees. The inner disc drawn next has a radius 8 * scale
        // smaller, so only a band that wide shows; at scale 1 and diameter 120 its radius is 52.
        canvas.drawArc(arcBounds, -90, 360 * progress / max, true, progressPaint);

        // 內圓
        canvas.drawCircle(
                size / 2,
                size / 2,
                ((diameter / 2) - (8 * scale)),
                innerPaint);

        // icon
        if (showIcon) {
            iconDrawable.setBounds(iconBounds);
            iconDrawable.draw(canvas);
        }

        // text
        if (showText) {
            // Left x of the text before scaling, moving left for wider numbers: 100 and up starts
            // at 30, 11 to 99 at 40, and 10 or less at 52, because the middle test is progress >
            // 10.
            int textTab = 40;
            if (progress >= 100) {
                textTab = 30;
            } else if (progress > 10)  {
                textTab = 40;
            } else {
                textTab = 52;
            }

            // Text keeps the slice's red and yellow thresholds, but 30 and up is drawn black
            // rather than green.
            if (progress < 10) {
                textPaint.setColor(getResources().getColor(R.color.cht_wtjpj_radial_red));
            } else if (progress < 30) {
                textPaint.setColor(getResources().getColor(R.color.pjpercent_yellow));
            } else {
                textPaint.setColor(Color.BLACK);
            }
            textPaint.setTextSize(34 * scale);
            canvas.drawText(String.valueOf(progress)+"%",
                    textTab*scale,84*(scale),
                    textPaint);
        }
    }

    /**
     * Counts from 0 to stepvalue on a new thread, pausing about 14 ms per step, and hands each
     * count to the handler so progress and invalidate change on the main thread; stepvalue 50
     * sends 51 messages over roughly 0.7 s, and a negative value sends none.
     */
    public void setStepProgress(final int stepvalue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int step = 0;
                while (step <= stepvalue) {
                    try {
                        Thread.sleep(14);
                    } catch (Exception e) {
                    }
                    // Once the count reaches 100 it jumps to stepvalue, so a target of 150 shows 0
                    // to 99, then 150, and the loop ends after it.
                    if (step >= 100) { // test stop when equal 100
                        step = stepvalue;
                    }

                    // set data to handler
                    Message message = CirclePercentView.getHandler(CirclePercentView.this).obtainMessage();
                    Bundle bundle = message.getData();
                    bundle.putInt("step", step);
                    CirclePercentView.getHandler(CirclePercentView.this).sendMessage(message);
                    step += 1;
                }
            }
        }).start();
    }

    public static Handler getHandler(CirclePercentView percentView) {
        return percentView.handler;
    }

    /**
     * Tied to the main looper, so handleMessage runs on the UI thread where invalidate may be
     * called; a message with no step key reads as 0.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int step = b.getInt("step", 0);
            CirclePercentView.setStepValue(CirclePercentView.this, step);
            invalidate();
        }
    };

    public static void setStepValue(CirclePercentView percentView, int step) {
        percentView.progress = step;
    }
}

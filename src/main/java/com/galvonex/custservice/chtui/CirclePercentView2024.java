/*
 * Draws a circular percent gauge on a fixed 144 px square: a filled disc, then either a
 * round-capped progress arc with the number and a smaller percent sign, or, when showProgress is
 * false, a centred icon. showProgress is fixed in the constructor and decides both whether the
 * icon is loaded and which branches onDraw takes, so the icon is only touched when it exists.
 * Progress is set directly through setProgress or setProgressBar, or animated by setStepProgress,
 * whose thread posts steps to a main-looper handler that stores each one and invalidates.
 * getBitmap renders the same drawing into a 144 by 144 bitmap.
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

/**
 * A circular percent view that draws a progress arc with percentage text, or an icon when there is no progress
 */
@SuppressWarnings("deprecation")
public class CirclePercentView2024 extends View {

    public int progress; // 進度

    public int max; // 最大進度

    public Drawable iconDrawable; // 中心圖

    /* Paint and Rect */
    public Paint  ringPaint, progressPaint, textPaint; //外圓 / 進度條 / 文字框
    public Rect   iconBounds;
    public Rect   textBounds;
    public RectF  arcBounds;

    /* Shape Parameter */
    public int size;     //圓形大小
    public int diameter; //扇形大小

    public boolean showProgress; // 是否顯示進度

    /* consturctor */
    public CirclePercentView2024(Context context, int diameter, boolean showProgress) {
        super(context);

        max = 100;
        iconBounds = new Rect();
        arcBounds  = new RectF();

        // Resource
        Resources resources = getResources();
        int ringColor     = resources.getColor(R.color.black);
        int textColor_31up   = resources.getColor(R.color.cht_wtjpj_radial_red);
        int textColor_11to30 = resources.getColor(R.color.cht_wtjpj_radial_orange);
        int textColor_0to10  = resources.getColor(R.color.cht_wtjpj_radial_blue);

        this.showProgress = showProgress;
        // The icon is loaded only for the layout without progress, the one branch of onDraw that
        // draws it.
        iconDrawable = showProgress? null : resources.getDrawable(R.drawable.curve_ic_sleep);

        iconBounds = new Rect();
        arcBounds = new RectF();

        size = 144; // base size
        // Caps the gauge at the drawing area: 200 becomes 144, while 120 stays and is centred 12
        // px in on each axis.
        this.diameter = (diameter<size)?diameter:size;

        // 外圓 paint
        ringPaint = new Paint();
        ringPaint.setColor(ringColor);
        ringPaint.setAntiAlias(true);

        // 進度條 paint
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        // Stroke style draws only the arc line rather than a pie, and round caps add a half-circle
        // of radius 8 at each end.
        progressPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the arc path, so 8 px lies outside the arc box. onDraw insets
        // the arc box by that half so the stroke stays inside the diameter box.
        progressPaint.setStrokeWidth(16);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        // 文字 paint
        float fontDensity = utilitys.getInstance().getFontScale();
        textBounds = new Rect();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor_31up);
        textPaint.setTextSize(24/fontDensity);
    }

    // Generate View into Bitmap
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

        float scale = (float) size / 144;
        int   alphaMargin = (int) (24 * scale);

        // Rect
        textBounds.set(
                alphaMargin,            // left
                alphaMargin,            // top
                diameter - alphaMargin, // right
                diameter - alphaMargin // bottom
        );

        textBounds.offset(
                (size - diameter) / 2, // int dx
                (size - diameter) / 2 // int dy
        );

        // The arc box starts as the diameter box, is centred in the size square, then shrunk by
        // half the stroke; at diameter 144 it runs from 8 to 136 on both axes.
        arcBounds.set(
                (float)0.0, // left
                (float)0.0, // top
                (float)diameter, // right
                (float)diameter  // bottom
        );

        arcBounds.offset(
                (size - diameter) / 2, // float dx
                (size - diameter) / 2  // float dy
        );
        arcBounds.inset(progressPaint.getStrokeWidth() / 2, progressPaint.getStrokeWidth() / 2);

        // 外圓
        canvas.drawCircle(
                size / 2,
                size / 2,
                diameter / 2,
                ringPaint);

        // 進度條
        if (showProgress) {
            // Arc and number share these thresholds: 31 and up red, 11 to 30 orange, 10 or less
            // blue.
            if (progress >= 31) {
                progressPaint.setColor(getResources().getColor(R.color.cht_wtjpj_radial_red_2024));
            } else if (progress >= 11) {
                progressPaint.setColor(getResources().getColor(R.color.cht_wtjpj_radial_orange_2024));
            } else {
                progressPaint.setColor(getResources().getColor(R.color.cht_wtjpj_radial_blue_2024));
            }

            // Sweeps clockwise from twelve o'clock; progress 50 gives 360 * 50 / 100 = 180
            // degrees, and integer division drops any fraction.
            canvas.drawArc(arcBounds, -90, 360 * progress / max, false, progressPaint);
        }

        // icon (In case when without progress data)
        if (!showProgress) {
            // icon 左右邊距
            int offset = (int)(alphaMargin*0.6);

            // icon 寬高比為 132:60, 中心點不變
            int newHeight = (diameter-offset*2)*60/132;

            // At diameter 144, offset is (int)(24 * 0.6) = 14 and newHeight is 116 * 60 / 132 =
            // 52, giving bounds 14, 46, 130, 98: a 116 by 52 box centred vertically.
            iconBounds.set(
                    offset,                           //left
                    (diameter - newHeight)/2,         //top
                    diameter-offset,                  //right
                    (diameter + newHeight)/2 //bottom
            );

            iconBounds.offset(
                    (size - diameter) / 2,            //left
                    (size - diameter) / 2             //top
            );

            iconDrawable.setBounds(iconBounds);
            iconDrawable.draw(canvas);
        }

        // Content
        if (showProgress) {
            int textTab = 40;
            int percentTab = 40;

            // Positions before scaling depend on digit count: 100 and up puts the number at 22 and
            // % at 102, 10 to 99 at 40 and 94, under 10 at 52 and 79; both share baseline 88.
            if (progress >= 100) {
                textTab = 22;
                percentTab = 102;
            } else if (progress >= 10)  {
                textTab = 40;
                percentTab = 94;
            } else {
                textTab = 52;
                percentTab = 79;
            }

            if (progress >= 31) {
                textPaint.setColor(getResources().getColor(R.color.cht_wtjpj_radial_red_2024));
            } else if (progress >= 11) {
                textPaint.setColor(getResources().getColor(R.color.cht_wtjpj_radial_orange_2024));
            } else {
                textPaint.setColor(getResources().getColor(R.color.cht_wtjpj_radial_blue_2024));
            }
            // The number and % share one paint, so size and bold are set before each drawText, and
            // bold is cleared so the smaller % is drawn plain.
            textPaint.setTextSize(46*scale);
            textPaint.setFakeBoldText(true);
            canvas.drawText(String.valueOf(progress),
                    textTab*scale,88*(scale),
                    textPaint);

            textPaint.setTextSize(26*(scale));
            textPaint.setFakeBoldText(false);
            canvas.drawText("%",
                    percentTab*(scale),88*(scale),
                    textPaint);
        }
    }

    /**
     * Starts a thread that counts from 0 to stepvalue, pausing about 14 ms per step, and posts
     * each count to the handler; stepvalue 30 sends 31 messages over roughly 0.43 s, and a
     * negative value sends none.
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
                    // At 100 the count jumps to stepvalue, so a target of 120 shows 0 to 99, then
                    // 120, and stops.
                    if (step >= 100) { // test stop when equal 100
                        step = stepvalue;
                    }

                    Message message = CirclePercentView2024.getHandler(CirclePercentView2024.this).obtainMessage();
                    Bundle bundle = message.getData();
                    bundle.putInt("step", step);
                    CirclePercentView2024.getHandler(CirclePercentView2024.this).sendMessage(message);
                    step += 1;
                }
            }
        }).start();
    }

    public static Handler getHandler(CirclePercentView2024 percentView) {
        return percentView.handler;
    }

    /**
     * Runs on the main looper, so setting progress and calling invalidate happen on the UI thread;
     * a message lacking the step key gives 0.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int step = b.getInt("step", 0);
            progress = step;
            invalidate();
        }
    };
}

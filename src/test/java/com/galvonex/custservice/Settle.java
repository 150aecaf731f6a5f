package com.galvonex.custservice;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import java.util.function.BooleanSupplier;

/**
 * Lets the app's background work (Volley requests to the stand-in, Glide image loads) post its results back:
 * runs the main looper's due tasks in real time, without moving the app's clock.
 */
public final class Settle {

    private Settle() {
    }

    /** Until nothing has been posted for 1.5 s (at most 20 s). */
    public static void quiet() throws InterruptedException {
        for (int i = 0, still = 0; still < 30 && i < 400; i++) {
            Thread.sleep(50);
            if (shadowMainLooper().isIdle()) {
                still++;
            } else {
                shadowMainLooper().idle();
                still = 0;
            }
        }
    }

    /** Until the condition holds (at most 20 s); returns it. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowMainLooper().idle();
        }
        return condition.getAsBoolean();
    }
}

package com.telvolio.webapp.utils;

import android.os.CountDownTimer;

/** The splash countdown; subclasses implement onTick and onFinish. */
public abstract class SplashCountDownTimer extends CountDownTimer {
    /**
     * Both values are in milliseconds, as CountDownTimer takes them.
     */
    public SplashCountDownTimer(long millisInFuture, long interval) {
        super(millisInFuture, interval);
    }
}

/*
 * Counts steps taken since the last openStep call, using the platform's cumulative step-counter
 * sensor. openStep registers this singleton as the sensor listener and resets the baseline. Each
 * sensor event then recomputes steps as the difference from the first reading seen, and stopStep
 * unregisters. getStepNum can be polled at any time and still returns the last count after
 * stopping.
 */
package com.telvolio.webapp.component;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.telvolio.webapp.utils.AppUtils;

/** Step counter through the framework step-counter sensor; counts steps since openStep. */
public class SportStepCommponent implements SensorEventListener {
    private static SportStepCommponent instance;
    private SensorManager sensorManager;
    private boolean open;
    /**
     * Sensor reading at the first event after openStep; -1 marks it as not yet taken.
     */
    private float base = -1;
    private int steps;

    public static synchronized SportStepCommponent getStepInstance() {
        if (instance == null) {
            instance = new SportStepCommponent();
        }
        return instance;
    }

    public boolean isStepOpen() {
        return open;
    }

    public int getStepNum() {
        return steps;
    }

    public void openStep(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor == null) {
            AppUtils.showToast(activity, "设备不支持计步");
            return;
        }
        base = -1;
        steps = 0;
        // open is true only if registration succeeded.
        open = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopStep(Activity activity) {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        open = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (base < 0) {
            base = event.values[0];
        }
        // The sensor reports a running total, so the first event fixes the baseline: readings 1520
        // then 1535 give base 1520 and steps 0, then 15.
        steps = (int) (event.values[0] - base);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

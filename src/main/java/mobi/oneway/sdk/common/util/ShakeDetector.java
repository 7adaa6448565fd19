/*
 * One shared instance holds the threshold, the sensor manager and the listener. start calls stop
 * first, so only one registration and one listener are live, then registers at UI rate when an
 * accelerometer exists. For each sample, the vector's length minus standard gravity is compared
 * with the threshold.
 */
package mobi.oneway.sdk.common.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and tells of accelerations, gravity taken off, above the threshold
 * (m/s²).
 */
public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShake(float force);
    }

    private static final ShakeDetector instance = new ShakeDetector();

    private int threshold = 15;
    private SensorManager sensorManager;
    private ShakeListener listener;

    public static ShakeDetector getInstance() {
        return instance;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void start(Context context, ShakeListener listener) {
        stop();
        this.listener = listener;
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer, the listener is stored but never called.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        // The listener is cleared even when no sensor was registered, so stop always ends
        // reporting.
        listener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // At rest the length is about 9.81, so force is near 0. A reading of (0, 0, 25) gives 25 -
        // 9.81 = 15.19, which is above the default 15.
        float force = (float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (force > threshold && listener != null) {
            listener.onShake(force);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

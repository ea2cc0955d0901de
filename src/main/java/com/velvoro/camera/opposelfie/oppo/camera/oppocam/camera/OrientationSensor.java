/*
 * Watches the device orientation sensor and calls a callback when the readings move past an angle
 * threshold from the last reported reading. start registers the listener with the SensorManager,
 * and enable turns on processing; events that arrive while disabled are dropped. The inner filter
 * holds shared state: the first reading after creation or resetFilter only seeds it. Later
 * readings are compared against the last reading that triggered, so slow drift adds up until it
 * crosses the threshold. Exceptions raised while handling an event are logged and swallowed.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.elvaren.base.util.log.Logger;

public class OrientationSensor {
    /**
     * 모드, 기본.
     */
    public enum OrientationMode {
        NORMAL,
        FACE
    }

    private boolean enabled = false;
    private boolean registered = false;

    private OrientationMode mode = OrientationMode.NORMAL;

    private SensorManager sensorManager;
    private Sensor sensor;

    private OrientationFilter filter = new OrientationFilter();
    private OrientationCallback callback;

    private class OrientationFilter {
        /**
         * Threshold in degrees per axis; the FACE mode uses the tighter value.
         */
        private final float normalThreshold = 25;
        private final float faceThreshold = 20;

        private boolean initialized = false;
        private float[] lastValues;

        public void storeValues(float[] values) {
            // Readings with fewer than three values are not stored, since exceedsThreshold reads
            // indexes 0 to 2.
            if (values.length > 2) {
                lastValues = values.clone();
            }
        }

        public void reset() {
            initialized = false;
        }

        public boolean captureFirst(float[] values) {
            if (!initialized) {
                initialized = true;
                storeValues(values);
                return true;
            }
            return false;
        }

        public boolean shouldTrigger(float[] values) {
            if (!initialized) {
                initialized = true;
                return true;
            }

            if (values.length > 2) {
                return exceedsThreshold(values);
            }
            return false;
        }

        /**
         * Fires if any of the first three axes moved more than the threshold, measuring near-360
         * differences the short way round. With threshold 25, a move from 350 to 10 gives delta
         * 340, which exceeds 335, so the wrap distance 360 - 350 + 10 = 20 is used and nothing
         * fires. A move from 10 to 40 gives 30 and fires.
         */
        private boolean exceedsThreshold(float[] values) {
            if (mode == null)
                return false;
            float threshold = (mode == OrientationMode.FACE) ? faceThreshold : normalThreshold;

            for (int i = 0; i < 3; i++) {
                float lastValue = lastValues[i];
                float value = values[i];

                float max = Math.max(lastValue, value);
                float min = Math.min(lastValue, value);
                float delta = max - min;

                // angles close to 360 apart are compared across the wrap-around
                if ((360 - threshold) < delta) {
                    float delta2 = (360 - max + min);
                    if (delta2 > threshold) {
                        return true;
                    }
                } else if (delta > threshold) {
                    return true;
                }
            }
            return false;
        }
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (!enabled || filter == null)
                    return;

                // captureFirst consumes the seed reading, so shouldTrigger only sees the readings
                // after it.
                if (filter.captureFirst(event.values)) {
                    // the first reading only seeds the filter
                } else if (filter.shouldTrigger(event.values)) {
                    // The baseline moves only when a change is reported.
                    filter.storeValues(event.values);
                    if (callback != null) {
                        callback.onOrientationChanged();
                    }
                }
            } catch (Exception ex) {
                Logger.errorWithArgs("Robin", "Exception : " + ex.toString());
                ex.printStackTrace();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public OrientationSensor(SensorManager sensormanager) {
        sensorManager = sensormanager;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public void resetFilter() {
        if (filter != null) {
            filter.reset();
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public void enable() {
        // Enabling also resets the mode, so the normal threshold applies afterwards.
        mode = OrientationMode.NORMAL;
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void start() {
        // The flag stops the same listener from being registered twice; it stays false if the
        // sensor is unavailable or registration throws.
        if (!registered) {
            try {
                if (sensorManager != null && sensor != null) {
                    sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
                    registered = true;
                }
            } catch (Exception ex) {
                Logger.errorWithArgs("Robin", "Exception : " + ex.toString());
                ex.printStackTrace();
                registered = false;
            }
        }
    }

    public void stop() {
        // Unregistering runs even when start did not register, and a later start registers again.
        registered = false;

        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    public void setCallback(OrientationCallback callback) {
        this.callback = callback;
    }

    public interface OrientationCallback {
        void onOrientationChanged();
    }
}

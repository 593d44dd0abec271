package motivation.reflectly.real4dwallpaper.services.gpuimage;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Device motion for the 4D wallpaper. Turning the phone moves x (left/right turn) and y
 * (forward/back tilt) away from 0, in the range -1..1; when the phone is held still they spring
 * back to exactly 0. z does the same for turning around the screen's axis. The gyroscope is used
 * where there is one, otherwise the tilt seen by the accelerometer. Values arrive on the main
 * thread, one per sensor event, also while nothing moves.
 */
public class SensorOverData {

    /**
     * Offset gained per radian turned at speed 1. At the default speed 0.5 a turn of half a
     * radian (about 30 degrees) reaches the full offset of 1.
     */
    private static final float RADIAN_TO_OFFSET = 4f;
    /**
     * Share of the offset that springs back per second.
     */
    private static final float RETURN_PER_SECOND = 1.5f;
    /**
     * Turn rates below this (rad/s) are sensor noise of a phone lying still.
     */
    private static final float NOISE_RATE = 0.01f;
    /**
     * Offsets smaller than this are reported as 0.
     */
    private static final float ZERO_OFFSET = 0.0005f;

    private final SensorManager mSensorManager;
    private OnDataChangedListener mListener;
    private float mSpeed = 0.5f;
    private boolean mRegistered;

    private float mX, mY, mZ;
    private long mLastTimestamp;
    /**
     * Last tilt angles from the accelerometer, used to turn tilt into turn rates.
     */
    private float mLastPitch, mLastRoll;

    public SensorOverData(Context context) {
        mSensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        mListener = listener;
    }

    /**
     * How strongly motion moves the offsets; 0.5 is the default.
     */
    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public void register() {
        if (mRegistered || mSensorManager == null) {
            return;
        }
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor == null) {
            sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor == null) {
            return;
        }
        mX = mY = mZ = 0;
        mLastTimestamp = 0;
        mRegistered = mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void unregister() {
        if (!mRegistered) {
            return;
        }
        mSensorManager.unregisterListener(mSensorListener);
        mRegistered = false;
    }

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            onMotion(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void onMotion(SensorEvent event) {
        if (mLastTimestamp == 0) {
            mLastTimestamp = event.timestamp;
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                rememberTilt(event.values);
            }
            return;
        }
        float dt = (event.timestamp - mLastTimestamp) / 1e9f;
        mLastTimestamp = event.timestamp;
        if (dt <= 0) {
            return;
        }
        // A long gap (screen off, paused) does not count as one big turn.
        dt = Math.min(dt, 0.1f);

        float rateX, rateY, rateZ;
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            rateX = event.values[0];
            rateY = event.values[1];
            rateZ = event.values[2];
        } else {
            float lastPitch = mLastPitch;
            float lastRoll = mLastRoll;
            rememberTilt(event.values);
            rateX = (mLastPitch - lastPitch) / dt;
            rateY = (mLastRoll - lastRoll) / dt;
            rateZ = 0;
        }

        // Turning around the phone's y axis moves the picture sideways, tilting around x moves it
        // up and down.
        mX = step(mX, rateY, dt);
        mY = step(mY, rateX, dt);
        mZ = step(mZ, rateZ, dt);

        if (mListener != null) {
            mListener.onChanged(mX, mY, mZ);
        }
    }

    private void rememberTilt(float[] gravity) {
        mLastPitch = (float) Math.atan2(gravity[1], gravity[2]);
        mLastRoll = (float) Math.atan2(-gravity[0], Math.sqrt(gravity[1] * gravity[1] + gravity[2] * gravity[2]));
    }

    private float step(float offset, float rate, float dt) {
        if (Math.abs(rate) < NOISE_RATE) {
            rate = 0;
        }
        offset += rate * dt * mSpeed * RADIAN_TO_OFFSET;
        offset -= offset * Math.min(1f, RETURN_PER_SECOND * dt);
        if (Math.abs(offset) < ZERO_OFFSET) {
            return 0;
        }
        return Math.max(-1f, Math.min(1f, offset));
    }

    public interface OnDataChangedListener {
        void onChanged(float x, float y, float z);
    }
}

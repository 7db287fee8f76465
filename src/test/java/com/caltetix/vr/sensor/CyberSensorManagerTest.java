/*
 * Checks that CyberSensorManager.getInistance registers itself with SensorManager for the device's
 * sensors, forwards a reading, and unregisters in onDestory. Sensors are added to the
 * ShadowSensorManager before getInistance, since the registration checked here happens by then.
 * The outcome is read from the "CvrSensor" log.
 */
package com.caltetix.vr.sensor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.caltetix.vr.CvrPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CyberSensorManagerTest {
    @Test
    public void registersTheDeviceSensorsAndForwardsReadings() {
        new CvrPlayer(); // the player loads the sensor library
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_MAGNETIC_FIELD}) {
            shadow.addSensor(ShadowSensor.newInstance(type));
        }
        shadow.addSensor(gyro);

        CyberSensorManager manager = CyberSensorManager.getInistance(context);
        // The gyroscope is the sensor used to check registration and to carry the reading.
        assertTrue(shadow.hasListener(manager, gyro));
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyro).setValues(new float[]{0.5f, -1, 2}).setTimestamp(86_400_123_456_789L).build());
        manager.onDestory();
        // After onDestory, the manager is registered for no sensor at all.
        assertFalse(shadow.hasListener(manager));

        String log = ShadowLog.getLogsForTag("CvrSensor").toString();
        // Types 1, 2 and 4 are the accelerometer, magnetic field and gyroscope, so the step
        // counter that was added is not registered.
        assertTrue(log, log.contains("sensors [1, 2, 4]"));
        // The timestamp 86_400_123_456_789 ns is logged as 86400.123 seconds.
        assertTrue(log, log.contains("sensor 4 [0.5, -1, 2] at 86400.123"));
    }
}

/*
 * Registers an accelerometer and a gyroscope with Robolectric's sensor manager and opens all
 * sensors through MySensorEventListener. It then sends one event per sensor and checks that each
 * event's values reach the matching callback, in sending order. The shadow delivers events only to
 * listeners registered at send time, so allSensorOpen must have registered its listener before it
 * returns.
 */
package com.caltetix.vr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MySensorEventListenerTest {
    @Test
    public void forwardsAccelerometerAndGyroscope() {
        ShadowSensorManager shadow = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Both sensors are added before allSensorOpen runs, so they are present when it registers.
        shadow.addSensor(accel);
        shadow.addSensor(gyro);
        List<String> got = new ArrayList<>();
        new MySensorEventListener().allSensorOpen(new SensorEventListenerCallBack() {
            public boolean setAccele(float x, float y, float z) {
                return got.add("accele " + x + "," + y + "," + z);
            }

            public boolean setGyro(float x, float y, float z) {
                return got.add("gyro " + x + "," + y + "," + z);
            }
        });
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 9.8f, 0.5f}).build());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[]{0.1f, 0.2f, 0.3f}).build());
        // One entry per event in sending order; Java's float formatting prints 9.8f as 9.8 and 0
        // as 0.0.
        assertEquals("[accele 0.0,9.8,0.5, gyro 0.1,0.2,0.3]", got.toString());
    }
}

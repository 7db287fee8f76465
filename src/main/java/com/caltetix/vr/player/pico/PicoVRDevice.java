/*
 * Adapts a headset and its controllers to SimpleDeviceAdapter, taking head and controller poses,
 * key states, connection state and vibration either from the DeviceInformation and
 * ControllerClient libraries or, when the static unityData flag is set, from VRGenericDeviceInput.
 * The constructor maps an int to a PicoType, and that type then chooses the FOV, how controller
 * positions are scaled, extra Neo2 key reads and the vibration call. Pose and key reads are
 * synchronized because they share the cached head pose and the per-controller arrays of last key
 * values. In each frame the head pose (index 0) should be read before the controller poses, since
 * controllers are computed relative to it.
 */
package com.caltetix.vr.player.pico;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.device.SimpleDeviceAdapter;
import com.caltetix.vr.genericdevice.VRGenericDeviceInput;
import com.picovr.picovrlib.cvcontrollerclient.ControllerClient;
import com.psmart.deviceinfo.DeviceInformation;

import java.lang.reflect.Method;
import java.util.Arrays;

public class PicoVRDevice extends SimpleDeviceAdapter {

    public enum PicoType {
        Goblin,
        Neo,
        Neo2
    }


    static final String TAG = "CVR:PicoVRDevice";
    /**
     * Slots of the controller key-event array: pad X, pad Y, home, app, pad click, volume up,
     * volume down, trigger; arrays must be longer than EMTrigger (7) before these slots are
     * touched.
     */
    private static int EMTouchPadX = 0;
    private static int EMTouchPadY = 1;
    private static int EMHome = 2;
    private static int EMApp = 3;
    private static int EMTouchPadClick = 4;

    private static int EMVolumeUp = 5;
    private static int EMVolumeDown = 6;
    private static int EMTrigger = 7;

    static float[] goblinFOV = {1, 1, 1, 1};

    static float[] neoFOV = {1.213f, 1.213f, 1.213f, 1.213f};

    /**
     * Latest head pose, refreshed by getDevicePose2 for index 0 and passed as the reference pose
     * for controller indices 1 and 2.
     */
    private float[] hmdPose;
    private PicoType type;

    /**
     * Static, so every instance shares it; only the two-argument constructor sets it, and
     * setTrackingOrigin and the vibration calls do nothing while it is true.
     */
    public static boolean unityData = false;

    public PicoVRDevice(int type, int unityDataEnable) {
        CvrLog.i(TAG, "PicoVRDevice type" + type + ";unityDataEnable =" + unityDataEnable);
        if (unityDataEnable == 1) {
            unityData = true;
        } else {
            unityData = false;
        }

        init(type);
    }

    public PicoVRDevice(int type) {
        CvrLog.i(TAG, "PicoVRDevice type" + type);
        init(type);
    }

    private void init(int type) {
        // A type other than 0, 1 or 2 leaves this.type null, so no type-specific branch matches
        // and getHMDFov returns null.
        hmdPose = new float[7];
        if (type == 0) {
            this.type = PicoType.Goblin;
        } else if (type == 1) {
            this.type = PicoType.Neo;
        } else if (type == 2) {
            this.type = PicoType.Neo2;
        }
        unityInput = VRGenericDeviceInput.getInistance();

    }

    public static void setTrackingOrigin(int level) {
        if (unityData) {
            return;
        }

        CvrLog.i(TAG, "setTrackingOrigin level" + level);
        // Level 0 selects eye-level tracking and any other value selects floor level; the pose
        // read afterwards, with a 40 ms prediction, is only logged.
        if (level == 0) {
            //头部原点
            DeviceInformation.setTrackingOrigin(DeviceInformation.TrackingOrigin.EYELEVEL);
        } else {
            //脚部原点
            DeviceInformation.setTrackingOrigin(DeviceInformation.TrackingOrigin.FLOORLEVEL);
        }
        float[] pose = DeviceInformation.getDevicePose(0, null, 40);

        CvrLog.i(TAG, "setTrackingOrigin over:" + Arrays.toString(pose));

    }

    boolean test = false;
    private int num = 0;

    /**
     * Synchronized with getControllerKeyEvent so pose reads and key filtering never interleave on
     * the shared state.
     */
    public synchronized float[] getDevicePose(int devIndex, float deltaTime) {

        if (unityData) {

            float[] pose = {0, 0, 0, 1, 0, 0, 0};

            // num wraps to 0 once it passes 100000, so the counter never overflows.
            num++;
            if (num > 100000) {
                num = 0;
            }

            pose = unityInput.getDevicePose(devIndex, deltaTime);

            return pose;
        } else {
            return getDevicePose2(devIndex, deltaTime);
        }
    }

    public float[] getDevicePose2(int devIndex, float deltaTime) {
        float[] pose = {0, 0, 0, 1, 0, 0, 0};
        //int devIndex,float[] customPose,float predictTime
        deltaTime = 0.06f;

        if (test) {
            if (devIndex == 0) {
                num++;
            }

            CvrLog.i(TAG, "getDevicePose devIndex" + devIndex + ";num:" + num);
            return pose;
        }


        try {
            if (devIndex == 0) {
                // The caller's deltaTime is replaced with 0.06 s, so the prediction passed here is
                // always 60 ms. At most 7 floats are cached, which is the size of hmdPose.
                pose = DeviceInformation.getDevicePose(0, null, deltaTime * 1000);
                int l = pose.length > 7 ? 7 : pose.length;
                System.arraycopy(pose, 0, hmdPose, 0, l);
                num++;
                if (num > 100000) {
                    num = 0;
                }

            } else if (devIndex == 1 || devIndex == 2) {
                // Controller poses use hmdPose from the last head read; if index 0 was never read,
                // they are computed against a pose of all zeros.
                pose = DeviceInformation.getDevicePose(devIndex, hmdPose, deltaTime * 1000);
                // Indices 2 and 3 are negated for all types; on non-Neo2 types indices 4 to 6 are
                // also divided by 1000 and index 6 is negated, so a raw pose[6] of 250 becomes
                // -0.25.
                pose[2] = -pose[2];
                pose[3] = -pose[3];
                if (type == PicoType.Neo2) {
                    pose[4] = pose[4];
                    pose[5] = pose[5];
                    pose[6] = pose[6];
                } else {
                    pose[4] = pose[4] / 1000.0f;
                    pose[5] = pose[5] / 1000.0f;
                    pose[6] = -pose[6] / 1000.0f;
                }
            }

        } catch (Exception e) {
            // On failure the default pose {0,0,0,1,0,0,0} is returned, or whatever the library
            // returned before the exception.
            e.getStackTrace();
            CvrLog.e(TAG, "devIndex" + devIndex + " pico get Devicepose err" + e.getMessage());
        }

        return pose;
    }

    VRGenericDeviceInput unityInput;

    @Override
    public synchronized int[] getControllerKeyEvent(int devIndex) {
        if (unityData) {

            return unityInput.getControllerKeyEvent(devIndex);

        } else {
            return getControllerKeyEvent2(devIndex);


        }
    }

    /**
     * Two slots each, one per controller, indexed by devIndex - 1, holding the raw value from the
     * previous read.
     */
    private int[] eventLastTrigger = new int[2];
    private int[] eventLastVolumeUp = new int[2];
    private int[] eventLastVolumeDown = new int[2];
    private int[] homeLastDown = new int[2];
    private int[] appLastDown = new int[2];
    private int[] touchpadLastDown = new int[2];
    private int[] lastTouchpadX = new int[2];
    private int[] lastTouchpadY = new int[2];


    private int[] getControllerKeyEvent2(int devIndex) {
        int[] event = DeviceInformation.getControllerKeyEvent(devIndex);

        if (type == PicoType.Neo2) {

            if (event != null && event.length > EMTrigger) {
                final int padXIndex = 0;
                final int padYIndex = 1;
                // Neo2 reports volume keys in a separate array, at indices 2 and 3, which are
                // copied into the volume slots.
                int[] event2 = DeviceInformation.getControllerKeyEventNeo2Ext(devIndex);
                if (event2 != null && event2.length > 3) {
                    event[EMVolumeUp] = event2[2];
                    event[EMVolumeDown] = event2[3];

                    // A pad reading of 128,128 is mapped to 0,0 so that the later hold logic
                    // treats it as released.
                    if (event[padXIndex] == 128 && event[padYIndex] == 128) {
                        event[padXIndex] = 0;
                        event[padYIndex] = 0;
                    }

                } else {
                    CvrLog.e(TAG, " getControllerKeyEventNeo2Ext return null");
                }
            }
        }

        if (PicoType.Goblin == type) {
            // On Goblin a pad click also reports the trigger as 200.
            if (event != null && event.length > EMTrigger && event[EMTouchPadClick] != 0) {
                event[EMTrigger] = 200;
            }
        }

        // The hold filter runs only for controllers 1 and 2 and only on full-length arrays; other
        // indices get the raw array back, which may be null.
        if (devIndex == 1 || devIndex == 2) {
            if (event != null && event.length > EMTrigger) {
                event = filterEvent(devIndex, event);
            } else if (event == null) {
                CvrLog.e(TAG, " getControllerKeyEvent event null");
            } else {
                CvrLog.d(TAG, " getControllerKeyEvent event.length " + event.length);
            }
        }

        if (event != null && event.length > EMTrigger) {
            CvrLog.v(TAG, "getControllerEvent(" + devIndex + "): PadX:" + event[0] + ",PadY:" + event[1] + ",Home:" + event[2] + ",App:" + event[3]  + "" +
                    ",Click:" + event[4] + "" + "" + "" + "" + "," +
                    "Up:" + event[5] + "Down:" + event[6] + "Trigger" + event[7]);
        }

        return event;
    }

    /**
     * Does nothing when durationMicroSec is 0 or negative. Neo uses intensity, while other types
     * always vibrate at strength 1.0 for 100; devType - 1 converts to the controller index.
     */
    public void setControllTriggerVibrator(int devType, int btnId, int durationMicroSec, int intensity) {
        if (unityData) {
            CvrLog.i(TAG, "unityData5");
            return;
        }

        try {
            if (durationMicroSec > 0) {
                if (type == PicoType.Neo) {
                    ControllerClient.vibrateControllerStrength(devType - 1, intensity);
                } else {
                    int time = 100;
                    if (durationMicroSec == 0) {
                        time = 0;
                    } else {
                        time = durationMicroSec / 1000;
                    }
                    ControllerClient.vibrateCV2ControllerStrength(1.0f, 100, devType - 1);
                }
            }

        } catch (Exception e) {
            CvrLog.e(TAG, "setControllTriggerVibrator error");
        }
    }

    /**
     * 震动调用
     *
     * @param devType        手柄id
     * @param vibrationInfo 长度为4的数组
     */
    public void setHapticVibration(int devType, float[] vibrationInfo) {
        if (unityData) {
            CvrLog.i(TAG, "unityData5");
            return;
        }

        try {
            // vibrationInfo[1] gates the call and, on Neo, vibrationInfo[3] is the intensity; an
            // array shorter than 4 throws, and the exception is caught and logged.
            if (vibrationInfo[1] > 0) {
                if (type == PicoType.Neo) {
                    ControllerClient.vibrateControllerStrength(devType - 1, (int) vibrationInfo[3]);
                } else {
                    int time = 100;

                    ControllerClient.vibrateCV2ControllerStrength(1.0f, time, devType - 1);
                }

            }

        } catch (Exception e) {
            CvrLog.e(TAG, "setControllTriggerVibrator error");
        }
    }


    @Override
    public int getControllerConnectionState(int devIndex) {

        if (unityData) {
            return unityInput.getControllerConnectionState(devIndex);
        } else {
            // The library's boolean result is returned as 1 or 0.
            if (DeviceInformation.getControllerConnectionState(devIndex)) {
                return 1;
            } else {
                return 0;
            }
        }
    }


    /**
     * Prediction is reported as used only when poses come from DeviceInformation.
     */
    public boolean isUseTerminalPrediction() {
        CvrLog.i(TAG, "isUseTerminalPrediction1");
        if (unityData) {
            return false;
        } else {
            return true;
        }
    }

    // Swaps pad X/Y and keeps each just-released key value for one more read
    private int[] filterEvent(int devIndex, int[] event) {

        // The swap comes first, so the pad X and Y slots hold the swapped values and the
        // last-value arrays store them in that order.
        int f = event[0];
        event[0] = event[1];
        event[1] = f;

        int touchpadX = event[EMTouchPadX];
        int touchpadY = event[EMTouchPadY];
        int triger = event[EMTrigger];
        int home = event[EMHome];
        int app = event[EMApp];
        int touchpadClick = event[EMTouchPadClick]; //touchpad按下状态
        int volumUp = event[EMVolumeUp];
        int volumDown = event[EMVolumeDown];

        int index = devIndex - 1;

        // Each key keeps a released value for exactly one more read, because the raw 0 is stored
        // afterwards. For example, home read as 1, 0, 0 is reported as 1, 1, 0.
        if (home == 0 && homeLastDown[index] != 0) {
            event[EMHome] = homeLastDown[index];
        }
        homeLastDown[index] = home;


        if (app == 0 && appLastDown[index] != 0) {
            event[EMApp] = appLastDown[index];
        }
        appLastDown[index] = app;


        if (touchpadClick == 0 && touchpadLastDown[index] != 0) {
            event[EMTouchPadClick] = touchpadLastDown[index];
        }
        touchpadLastDown[index] = touchpadClick;

        // The pad counts as released only when both axes are 0; the previous X and Y are then
        // reported together for one read.
        if (touchpadX == 0 && touchpadY == 0 && (lastTouchpadX[index] != 0 || lastTouchpadY[index] != 0)) {
            event[EMTouchPadX] = lastTouchpadX[index];
            event[EMTouchPadY] = lastTouchpadY[index];
        }
        lastTouchpadX[index] = touchpadX;
        lastTouchpadY[index] = touchpadY;

        if (volumUp == 0 && eventLastVolumeUp[index] != 0) {
            event[EMVolumeUp] = eventLastVolumeUp[index];
        }
        eventLastVolumeUp[index] = volumUp;


        if (volumDown == 0 && eventLastVolumeDown[index] != 0) {
            event[EMVolumeDown] = eventLastVolumeDown[index];
        }
        eventLastVolumeDown[index] = volumDown;

        if (triger == 0 && eventLastTrigger[index] != 0) {
            event[EMTrigger] = eventLastTrigger[index];
        }
        eventLastTrigger[index] = triger;

        return event;
    }


    @Override
    public int[] getSupportVelocityType() {
        return (new int[]{0, 0, 0, 0});
    }

    @Override
    public float[] getHMDFov(int eyeType) {
        // Returns the shared static array rather than a copy.
        CvrLog.i(TAG, "getHMDFov type:" + type + ";neoFOV:" + neoFOV);

        if (PicoType.Goblin == type) {
            return goblinFOV;
        } else if (PicoType.Neo == type) {
            return neoFOV;
        } else if (PicoType.Neo2 == type) {
            return neoFOV;
        }
        return null;
    }


    @Override
    public boolean isUseTerminalFrmRtCtrl() {
        // This reads from VRGenericDeviceInput even when unityData is false.
        return unityInput.getUseTerminalFrmRtCtrl();
    }

    /**
     * A fixed value that does not depend on type.
     */
    @Override
    public float getRefreshRate() {
        return 71.8f;
    }

    @Override
    public int getHmdType() {
        return 4;
    }

    @Override
    public int getControllerType() {
        int type =  unityInput.getControllerType();
        CvrLog.i(TAG," getControllerType:" +type);
        return  type;
    }

    public void setSystemProperties(String key,String value) {

        try {
            // android.os.SystemProperties is a hidden platform class, so it is reached by
            // reflection; any failure, such as a missing method or a denied write, is logged and
            // then ignored.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method set = systemProperties.getMethod("set",String.class,String.class);
            set.invoke(null,key,value);
            CvrLog.i(TAG, "setSystemProperties--->key=" + key + " value=" + value);

        } catch (Exception e) {
            e.printStackTrace();
            CvrLog.e(TAG, "setSystemProperties "+e.getMessage());
        }

    }


}

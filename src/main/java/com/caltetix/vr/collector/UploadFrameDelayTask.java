/*
 * Uploads batched CvrRuntimeDelay samples to the "/runtimeInfo" path of the URL held by
 * LogTransmission, about once per UPLOAD_SPACE. Producers call add(), which appends under the
 * list's own lock. On each cycle run moves the whole list into a local batch, then chooses what to
 * send. An empty batch sends a heartbeat holding only time and session, tagged "runTimeStatus".
 * Upload level 1 sends a filtered average tagged "info", and level 110 sends the newest sample
 * unfiltered, tagged "debug". Records are serialised by reflection over the sample's declared
 * fields.
 */
package com.caltetix.vr.collector;

import android.text.TextUtils;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.utils.CvrThreadUtils;
import com.caltetix.vr.utils.HttpPostClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFrameDelayTask extends Thread {
    private static String TAG = "Cvr:UploadFrameDelayTask";


    /**
     * Shared between add() callers and the upload thread, and always accessed while synchronized
     * on the list itself.
     */
    private List<CvrRuntimeDelay> delays = new ArrayList<>();
    //Upload period，unit ms.
    private final long UPLOAD_SPACE = 1000;

    /**
     * Volatile so that interrupt() from another thread stops the loop at its next check.
     */
    private volatile boolean isInterrupt = false;

    public UploadFrameDelayTask()
    {
        setName(TAG);
    }

    public void add(CvrRuntimeDelay delay)
    {
        synchronized (delays)
        {
            delays.add(delay);
        }
    }

    @Override
    public synchronized void start() {
        isInterrupt = false;
        super.start();
    }

    @Override
    public void interrupt() {
        isInterrupt = true;
        // Also interrupts the underlying thread, so a blocking wait in the loop can be cut short.
        super.interrupt();
    }

    @Override
    public void run() {
        long startUploadOpearteTimestamp = System.currentTimeMillis();
        String url;
        String session;
        String uploadTime;
        long utcTime = System.currentTimeMillis();

        while (!isInterrupt) {
            // Paces cycles to one period. If the last cycle began 300 ms ago, this sleeps the
            // remaining 700 ms.
            if ((System.currentTimeMillis() - startUploadOpearteTimestamp) < UPLOAD_SPACE) {
                CvrThreadUtils.sleep(UPLOAD_SPACE - (System.currentTimeMillis() - startUploadOpearteTimestamp));
            }

            // Reset after the sleep and before the checks, so that the continue paths also wait a
            // full period before retrying.
            startUploadOpearteTimestamp = System.currentTimeMillis();
            url = LogTransmission.getSingleLogTransmission().getUrl();
            session = LogTransmission.getSingleLogTransmission().getServerSession();

            // Returning here before the drain leaves queued samples in place, so they are sent
            // once a URL and session exist.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(session)) {
                continue;
            }

            url = url + "/runtimeInfo";
            List<CvrRuntimeDelay> uploadDelays = new ArrayList<>();

            // Copy-and-clear under the lock keeps add() blocked only briefly, and the HTTP post
            // runs outside the lock.
            synchronized (delays) {
                uploadDelays.addAll(delays);
                delays.clear();
            }

            uploadTime = LogTransmission.getSingleLogTransmission().getCurrentDate();
            utcTime = System.currentTimeMillis();

            if (uploadDelays.size() == 0) {
                CvrRuntimeDelay delay = new CvrRuntimeDelay();
                delay.TestTime = uploadTime;
                delay.Session = session;
                delay.UTCTime = utcTime;
                uploadData(url, delay, "runTimeStatus", false);
                continue;
            }

            // For any level other than 1 or 110, the drained batch is dropped without an upload.
            int uploadLevel = LogTransmission.getSingleLogTransmission().getUploadLevel();

            if (uploadLevel == 1) {
                CvrRuntimeDelay delay = getAverageDelta(uploadDelays);

                if (delay == null) {
                    continue;
                }
                delay.DeviceID = LogTransmission.getSingleLogTransmission().getDeviceID();
                delay.AppName = LogTransmission.getSingleLogTransmission().getAppName();
                delay.DeviceType = LogTransmission.getSingleLogTransmission().getDeviceType();
                delay.OperateUserID = LogTransmission.getSingleLogTransmission().getOperateUserID();
                delay.ApkVersion = LogTransmission.getSingleLogTransmission().getApkVersion();
                delay.Session = session;
                delay.TestTime = uploadTime;
                delay.UTCTime = utcTime;
                uploadData(url, delay, "info", true);
            } else if (uploadLevel == 110) {
                // The newest sample is stamped in place, so the object queued by the caller is
                // modified.
                CvrRuntimeDelay delay = uploadDelays.get(uploadDelays.size() - 1);
                delay.DeviceID = LogTransmission.getSingleLogTransmission().getDeviceID();
                delay.AppName = LogTransmission.getSingleLogTransmission().getAppName();
                delay.DeviceType = LogTransmission.getSingleLogTransmission().getDeviceType();
                delay.OperateUserID = LogTransmission.getSingleLogTransmission().getOperateUserID();
                delay.ApkVersion = LogTransmission.getSingleLogTransmission().getApkVersion();
                delay.Session = session;
                delay.TestTime = uploadTime;
                delay.UTCTime = utcTime;
                uploadData(url, delay, "debug", false);
            }
        }
    }

    /**
     * Requires a non-empty list, which run() guarantees. Every sample passes through progessInfo
     * first; the last one's copy serves as the accumulator. Example: 10, 20 and 30 sum to 60, and
     * 60/3 gives 20.
     */
    private CvrRuntimeDelay getAverageDelta(List<CvrRuntimeDelay> uploadDelays) {
        int averageNum = uploadDelays.size();
        CvrRuntimeDelay deltaDest = progessInfo(uploadDelays.get(averageNum - 1));
        for(int i=0;i<averageNum - 1;i++)
        {
            CvrRuntimeDelay delta = progessInfo(uploadDelays.get(i));
            deltaDest.NWDelayHMDToServer += delta.NWDelayHMDToServer;
            deltaDest.GameTakePoseTime += delta.GameTakePoseTime;
            deltaDest.RenderingTime += delta.RenderingTime;
            deltaDest.EncodingTime += delta.EncodingTime;
            deltaDest.WaitingSendStartTime += delta.WaitingSendStartTime;
            deltaDest.NWDelayServerToHMD += delta.NWDelayServerToHMD;
            deltaDest.Buffering += delta.Buffering;
            deltaDest.DecodingTime += delta.DecodingTime;
            deltaDest.FulshTime += delta.FulshTime;
            deltaDest.CompletTime += delta.CompletTime;
            deltaDest.ServerTime += delta.ServerTime;
            deltaDest.TerminalTime += delta.TerminalTime;
        }

        if(deltaDest != null)
        {
            // Only these twelve fields are summed and divided; every other field keeps the last
            // sample's value.
            deltaDest.NWDelayHMDToServer /= averageNum;
            deltaDest.GameTakePoseTime /= averageNum;
            deltaDest.RenderingTime /= averageNum;
            deltaDest.EncodingTime /= averageNum;
            deltaDest.WaitingSendStartTime /= averageNum;
            deltaDest.NWDelayServerToHMD /= averageNum;
            deltaDest.Buffering /= averageNum;
            deltaDest.DecodingTime /= averageNum;
            deltaDest.FulshTime /= averageNum;
            deltaDest.CompletTime /= averageNum;
            deltaDest.ServerTime /= averageNum;
            deltaDest.TerminalTime /= averageNum;
        }

        return deltaDest;
    }

    /**
     * Clones the sample. If cloning throws, a default instance is used instead and the sample's
     * values are lost.
     */
    private CvrRuntimeDelay progessInfo(CvrRuntimeDelay src)
    {
        CvrRuntimeDelay dest;
        try {
            dest = (CvrRuntimeDelay) src.clone();
        } catch (Exception e) {
            dest = new CvrRuntimeDelay();
        }

        // Both subtractions use the unchanged FulshTime. With CompletTime 50, TerminalTime 80 and
        // FulshTime 30, the results are 20 and 50.
        dest.CompletTime -= dest.FulshTime;
        dest.TerminalTime -= dest.FulshTime;

        return dest;
    }

    private JSONObject toJson(CvrRuntimeDelay delay, boolean isFilter) throws JSONException, IllegalAccessException {
        Class cls = delay.getClass();
        Field[] field = cls.getDeclaredFields();
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        for (int j = 0; j < field.length; j++) {
            JSONObject jsonObject = new JSONObject();
            Field f = field[j];
            jsonObject.put("name", f.getName());

            if ((f.getName().equalsIgnoreCase("FulshTime") ||
                    f.getName().equalsIgnoreCase("decodeAndBefore") ||
                    f.getName().equalsIgnoreCase("SendStartTime") ||
                    f.getName().equalsIgnoreCase("GetPoseTime") ||
                    f.getName().equalsIgnoreCase("FrameTimestamp")) && isFilter) {
                continue;
            }

            jsonObject.put("type", f.getType().getSimpleName());
            boolean flag = f.isAccessible();
            f.setAccessible(true);

            Object value = f.get(delay);
            if (value != null) {
                String svalue;
                if (value instanceof Double) {
                    svalue = String.format("%.4f", value);
                } else {
                    svalue = String.valueOf(f.get(delay));
                }

                jsonObject.put("value", svalue);
                f.setAccessible(flag);
                jsonArray.put(jsonObject);
            }
        }
        json.put("data", jsonArray);
        json.put("database", "remoteqoe");
        return json;
    }

    /**
     * Produces {"data":[{name: value, ...}]} with a single object that holds one key per declared
     * field. With isFilter set, the five timing fields are skipped; serialVersionUID is always
     * skipped. Null values are omitted. Doubles keep four decimals, so 12.5 becomes "12.5000", and
     * other values go through String.valueOf. On a reflection or JSON error, the object is
     * returned without "data".
     */
    private JSONObject tojsonNew(CvrRuntimeDelay delay, boolean isFilter) {
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();

            Field[] field = delay.getClass().getDeclaredFields();
            for (Field f : field) {
                if( (f.getName().equalsIgnoreCase("FulshTime") ||
                        f.getName().equalsIgnoreCase("decodeAndBefore") ||
                        f.getName().equalsIgnoreCase("SendStartTime") ||
                        f.getName().equalsIgnoreCase("GetPoseTime") ||
                        f.getName().equalsIgnoreCase("FrameTimestamp")) && isFilter) {
                    continue;
                }

                if( f.getName().equalsIgnoreCase("serialVersionUID"))
                    continue;

                boolean flag = f.isAccessible();
                f.setAccessible(true);

                Object value = f.get(delay);
                if (value != null) {
                    String svalue;
                    if (value instanceof Double) {
                        svalue = String.format("%.4f", value);

                    } else {
                        svalue = String.valueOf(f.get(delay));
                    }
                    jsonObject.put(f.getName(), svalue);
                    f.setAccessible(flag);
                }
            }
            jsonArray.put(jsonObject);
            json.put("data",jsonArray);
        } catch (JSONException e) {
            CvrLog.e(TAG, "Upload JSONException error " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            CvrLog.e(TAG, "Upload IllegalAccessException error " + e.getLocalizedMessage());
        }
        return json;
    }

    /**
     * The "level" key names the target table. Any exception from building or posting is logged and
     * turned into a false result.
     */
    private boolean uploadData(String url, CvrRuntimeDelay delay, String tableName, boolean isFilter) {
        try {
            JSONObject jsonObject = tojsonNew(delay, isFilter);
            jsonObject.put("level", tableName);
            String json = jsonObject.toString();
            String result = HttpPostClient.postSSLJson(url, json, true);
            CvrLog.d(TAG, "Upload to " + url + json + " .Result " + result);
        }
        catch (Exception e) {
            CvrLog.e(TAG, "Upload to " + tableName + " table data error " + e.getLocalizedMessage());
            return false;
        }

        return true;
    }
}

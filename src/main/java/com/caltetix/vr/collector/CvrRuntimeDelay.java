/*
 * Holds one sample of per-frame stream timing, throughput, frame rate and device load, plus
 * identity strings, as public fields. TakeFrameDelayTask fills the timing fields from the
 * renderer's delay array and passes each sample to the upload task's add. toJSON turns a sample
 * into a flat JSON object whose keys match the field names.
 */
package com.caltetix.vr.collector;

import org.json.JSONException;
import org.json.JSONObject;

public class CvrRuntimeDelay implements Cloneable {
    public String DeviceID;
    public String AppName;
    public String TestTime;
    public String Session;
    public double Buffering;
    public double RenderingTime;      //frame process
    public double EncodingTime;     //frame process
    public double DecodingTime;       //frame process
    public double FulshTime;    //frame process
    public double CompletTime;    //frame process
    public double ServerSendRate;    //frame process
    public double TerminalReceiveRate;    //frame process
    public double BatteryElectricity;    //phone process
    public double CpuUsage;       //phone process
    public double BlackBorderRate;
    public int FrameRate;
    public double NWDelayHMDToServer;
    public double NWDelayServerToHMD;
    public double ServerTime;
    public double TerminalTime;
    public double GameTakePoseTime;
    public double WaitingSendStartTime;
    public double FrameTimestamp;
    public double SendStartTime;
    public String DeviceType;
    public String OperateUserID;
    public String ApkVersion;
    public long UTCTime;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow field-by-field copy; every field is a primitive or an
        // immutable String, so the copy shares no mutable state with the original.
        return super.clone();
    }

    //booFilter 是否是云平台显示的需要过滤掉的字段
    public JSONObject toJSON(boolean booFilter) throws JSONException {
        // Each put copies one field under its own name. org.json throws JSONException for a NaN or
        // infinite double, and a null String removes the key, so unset identity fields are simply
        // absent.
        JSONObject json = new JSONObject();
        json.put("CompletTime",CompletTime);
        json.put("NWDelayHMDToServer",NWDelayHMDToServer);
        json.put("GameTakePoseTime",GameTakePoseTime);
        json.put("RenderingTime",RenderingTime);
        json.put("EncodingTime",EncodingTime);
        json.put("WaitingSendStartTime",WaitingSendStartTime);
        json.put("NWDelayServerToHMD",NWDelayServerToHMD);
        json.put("Buffering",Buffering);
        json.put("DecodingTime",DecodingTime);
        json.put("ServerTime",ServerTime);
        json.put("TerminalTime",TerminalTime);
        json.put("ServerSendRate",ServerSendRate);
        json.put("TerminalReceiveRate",TerminalReceiveRate);
        json.put("FrameRate",FrameRate);
        json.put("BlackBorderRate",BlackBorderRate);
        json.put("BatteryElectricity",BatteryElectricity);
        json.put("CpuUsage",CpuUsage);
        json.put("DeviceID",DeviceID);
        json.put("AppName",AppName);
        json.put("Session",Session);
        json.put("TestTime",TestTime);
        json.put("UTCTime",UTCTime);
        json.put("DeviceType",DeviceType);
        json.put("OperateUserID",OperateUserID);
        json.put("ApkVersion",ApkVersion);
        // With booFilter true, FulshTime, FrameTimestamp and SendStartTime are left out. With
        // false, the object holds all 28 fields.
        if (!booFilter) {
            json.put("FulshTime",FulshTime);
            json.put("FrameTimestamp",FrameTimestamp);
            json.put("SendStartTime",SendStartTime);
        }
        return json;
    }
}

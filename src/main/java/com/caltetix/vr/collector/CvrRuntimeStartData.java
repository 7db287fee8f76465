/*
 * Describes the stream set-up at session start: device, app, resolution, bit rate, server address
 * and Wi-Fi network. LogTransmission.uploadRuntimeStatus fills it, and CvrRuntimeStatus embeds its
 * JSON.
 */
package com.caltetix.vr.collector;

import org.json.JSONException;
import org.json.JSONObject;

public class CvrRuntimeStartData implements Cloneable {
    public String DeviceID;
    public String AppName;
    public String Resolution;
    public double BitRate;
    public String ServerIP;
    public String Ssid;
    public String Bssid;


    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Null String fields, such as Ssid and Bssid when Wi-Fi is off, leave their keys out of the
     * JSON.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ServerIP",ServerIP);
        json.put("Resolution",Resolution);
        json.put("BitRate",BitRate);
        json.put("DeviceID",DeviceID);
        json.put("AppName",AppName);
        json.put("Ssid",Ssid);
        json.put("Bssid",Bssid);

        return json;
    }
}

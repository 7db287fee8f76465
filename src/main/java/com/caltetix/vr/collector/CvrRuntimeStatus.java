/*
 * Status report for one upload, with a status code, upload time, terminal and service sessions and
 * optional start data, serialized for UploadRuntimeStatusTask. clone shares the same StartData
 * object.
 */
package com.caltetix.vr.collector;

import org.json.JSONException;
import org.json.JSONObject;

public class CvrRuntimeStatus implements Cloneable {
    public int Status;
    public long UploadTime;
    public String TerminalSession;
    public String ServiceSession;
    public CvrRuntimeStartData StartData;


    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Status", Status);
        json.put("UploadTime", UploadTime);
        json.put("TerminalSession", TerminalSession);
        // ServiceSession is written under the key Session, not under its field name.
        json.put("Session", ServiceSession);
        if (StartData != null) {
            json.put("StartData", StartData.toJSON());
        }
        return json;
    }
}

/*
 * Record of a status interval for a session: a status code with start and end times, written by
 * toJSON as four keys and copied shallowly by clone.
 */
package com.caltetix.vr.collector;

import org.json.JSONException;
import org.json.JSONObject;

public class CvrRuntimeException implements Cloneable {
    public String Session;
    public int Status;
    public long StartTime;
    public long EndTime;


    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Status",Status);
        json.put("StartTime",StartTime);
        json.put("EndTime",EndTime);
        json.put("Session",Session);
        return json;
    }
}

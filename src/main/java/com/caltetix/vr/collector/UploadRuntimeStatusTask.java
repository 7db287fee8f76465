/*
 * Sends one CvrRuntimeStatus as JSON to the "/UploadRuntimeStatus" path of the URL held by
 * LogTransmission, once per thread run.
 */
package com.caltetix.vr.collector;

import android.text.TextUtils;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.utils.HttpPostClient;

import org.json.JSONException;

public class UploadRuntimeStatusTask extends Thread {
    private static String TAG = "Cvr:UploadStatusTask";
    private CvrRuntimeStatus status;

    public UploadRuntimeStatusTask()
    {
        setName(TAG);
    }

    public UploadRuntimeStatusTask(CvrRuntimeStatus status)
    {
        this();
        this.status = status;
    }

    @Override
    public void run() {
        String url = LogTransmission.getSingleLogTransmission().getUrl();

        // With no URL configured, the status is dropped silently.
        if(TextUtils.isEmpty(url)) {
            return;
        }

        url += "/UploadRuntimeStatus";

        try {
            String json = status.toJSON().toString();

            String result = HttpPostClient.postSSLJson(url, json, true);

            CvrLog.d(TAG, "Upload to " + url + json + " .Result " + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

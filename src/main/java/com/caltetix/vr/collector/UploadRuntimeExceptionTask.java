/*
 * Polls the renderer every SPACE units for frame-exception records while not interrupted, and
 * posts each record whose status is 10 or 20 to the "/UploadDisplayAbnormal" path of the URL held
 * by LogTransmission. Each record is tagged with the current server session. The pass is skipped
 * when there is no session or no exception data.
 */
package com.caltetix.vr.collector;

import android.text.TextUtils;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.render.CvrRender;
import com.caltetix.vr.utils.CvrThreadUtils;
import com.caltetix.vr.utils.HttpPostClient;

import org.json.JSONException;

public class UploadRuntimeExceptionTask extends Thread {
    private static String TAG = "Cvr:UploadExceptionTask";

    private boolean isInterrupt = false;

    private final long SPACE = 15;

    public UploadRuntimeExceptionTask() {
        setName(TAG);
    }

    @Override
    public synchronized void start() {
        isInterrupt = false;
        super.start();
    }

    @Override
    public void interrupt() {
        isInterrupt = true;
        super.interrupt();
    }

    @Override
    public void run() {
        long[] exceptions;
        while (!isInterrupt) {
            // Sleeping first means the first poll happens only after one interval.
            CvrThreadUtils.sleep(SPACE);
            exceptions = CvrRender.getFrameException();
            String session;
            session = LogTransmission.getSingleLogTransmission().getServerSession();

            if(null == exceptions || TextUtils.isEmpty(session)) {
                continue;
            }

            // Entries come in triples: status, start time, end time
            CvrRuntimeException fe = new CvrRuntimeException();
            fe.Session = session;
            for(int i=0;i<exceptions.length;i+=3) {

                // Status codes other than 10 and 20 are skipped.
                if(exceptions[i] == 10 || exceptions[i] == 20) {
                    fe.Status = (int)exceptions[i];
                    fe.StartTime = exceptions[i+1];
                    fe.EndTime = exceptions[i+2];
                    Upload(fe);
                }
            }
        }
    }

    private void Upload(CvrRuntimeException exception) {
        String url = LogTransmission.getSingleLogTransmission().getUrl();

        // Without a URL, the record is dropped rather than retried.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        url += "/UploadDisplayAbnormal";

        try {
            String json = exception.toJSON().toString();
            String result = HttpPostClient.postSSLJson(url, json, true);
            CvrLog.d(TAG, "Upload to " + url + json + " .Result " + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

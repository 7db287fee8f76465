package com.caltetix.vr.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * <p>
 *     Some utils of toasting.
 * </p>
 */
public final class ToastUtils {
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shows a toast from any thread by posting to the main looper. Each call posts its own
     * runnable, so each queued run shows its own arguments.
     */
    public static void worKThreadToast(Context context, String text, int flag) {
        WorkThreadToastRunnable runnable = new WorkThreadToastRunnable();
        runnable.setMsg(context, text, flag);
        handler.post(runnable);
    }

    /**
     * flag is passed to Toast as the duration. Must be called on a thread with a Looper, normally
     * the main thread.
     */
    public static void uiThreadToast(Context context, String text, int flag) {
        Toast.makeText(context, text, flag).show();
    }

    private static class WorkThreadToastRunnable implements Runnable {
        private Context context;
        private String text;
        private int flag;

        private void setMsg(Context context, String text, int flag) {
            this.context = context;
            this.text = text;
            this.flag = flag;
        }

        @Override
        public void run() {
            ToastUtils.uiThreadToast(this.context, this.text, this.flag);
        }
    }

}

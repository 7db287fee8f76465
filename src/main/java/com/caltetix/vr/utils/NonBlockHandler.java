/*
 * Runs posted Runnables on a background thread instead of on the handler's looper, while plain
 * Messages still reach handleMessage as usual. Callbacks go into a queue guarded by its own
 * monitor. A worker thread drains that queue and exits once it finds it empty, and the next posted
 * Runnable starts a new worker. Tasks therefore run one at a time, in posting order.
 */
package com.caltetix.vr.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.Queue;

public class NonBlockHandler extends Handler {
    private Queue<Runnable> taskQueue = new LinkedList<>();
    private Executor executor = new Executor();

    private class Executor extends Thread {
        private boolean isRun = false;
        @Override
        public void run() {
            // dispatchMessage marks the executor running before it starts.
            while (isRun) {
                Runnable task = null;
                synchronized (taskQueue) {
                    task = taskQueue.poll();
                    // Cleared with the queue found empty under the lock, so a later post starts a new executor.
                    isRun = task != null;
                }
                if (task != null) {
                    task.run();
                }
            }
        }

    }

    public NonBlockHandler() {
        super();
    }

    public NonBlockHandler(Callback callback) {
        super(callback);
    }

    public NonBlockHandler(Looper looper) {
        super(looper);
    }

    public NonBlockHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Only messages that carry a Runnable, such as those from post, go to the queue; the rest
        // keep normal Handler dispatch.
        if (msg.getCallback() == null) {
            super.dispatchMessage(msg);
        } else {
            synchronized (taskQueue) {
                taskQueue.add(msg.getCallback());
                if (!executor.isRun) {
                    // A finished thread cannot be started again
                    executor = new Executor();
                    executor.isRun = true;
                    executor.start();
                }
            }
        }
    }

    /**
     * Drops only the tasks not yet taken. A task that is already running finishes, and the worker
     * exits on its next empty poll.
     */
    public void clearTask() {
        synchronized (taskQueue) {
            taskQueue.clear();
        }
    }

}

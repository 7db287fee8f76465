/*
 * An updater calls these three methods, and the two int-returning ones hand a value back to it.
 */
package com.caltetix.vr.client.plugin.update.wrapper;

/**
 * Receives an updater's results: the install outcome, the update window request and the progress.
 */
public interface IUpdateResult {
    void installResult(int result);

    int popUpdateWin(int force);

    int updateProgress(int progress);
}

/*
 * Receiver for status events; CvrNotify sends JSON strings to the first two.
 */
package com.caltetix.vr.render;

public interface CVRMsgNotify {
    public void appStatusCallback(String appJsonValue);

    public void systemStatusCallback(String systemValue);

    public void simpleShowDialog(String title);
}

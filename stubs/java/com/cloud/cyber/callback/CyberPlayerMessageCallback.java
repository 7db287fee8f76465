/*
 * Stand-in for the cloud-streaming SDK's message callback (the SDK is not served by any registry).
 */
package com.cloud.cyber.callback;

public interface CyberPlayerMessageCallback {
    void alertDialog(int contentCode, int urlIndex, String message, String errCode);

    void clearScreen();

    void exceptionHint(int contentCode, int exceptionIndex, String errorHintDesc, String errorHintCode);

    void normalHint(int contentCode, int exceptionIndex, String errorHintDesc, int type, String errorHintCode);
}

/*
 * Read-only holder for one application status report: the package-private constructor stores the
 * status text, and puts the return code and message in a private nested object that the public
 * getters read through.
 */
package com.caltetix.vr.render.message;

/**
 * APP状态描述
 *
 * */
public class AppStatusDescription {
    /**
     * APP状态描述(如: appStartDone)
     */
    private String appStatus;

    private class appRetData {
        /**
         * 应用返回码
         */
        private String appRetCode;
        /**
         * 应用返回消息
         */
        private String appMsg;
        /**
         * 错误码
         */
        private String errCode;
    }

    private appRetData retData;

    /**
     * The constructor never sets errCode, so on objects built here getErrCode returns null.
     */
    AppStatusDescription(String status, String retcode, String msg) {
        this.appStatus = status;
        retData = new appRetData();
        retData.appRetCode = retcode;
        retData.appMsg = msg;
    }

    public String getAppStatus() {
        return appStatus;
    }

    public String getAppRetCode() {
        return retData.appRetCode;
    }

    public String getAppMsg() {
        return retData.appMsg;
    }

    public String getErrCode() {
        return retData.errCode;
    }
}

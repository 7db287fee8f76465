/*
 * Holds one system status report: the runtime status, a description text, and an error code kept
 * inside a nested object, each exposed by a getter.
 */
package com.caltetix.vr.render.message;

/**
 * SystemStatusDescription 系统状态描述
 *
 * */
public class SystemStatusDescription {
    /**
     * 系统运行时状态
     */
    private String systemStatus;

    /**
     * 状态描述
     */
    private String statusDescription;

    public class retData {
        /**
         * 错误码
         */
        private String errCode;
    }

    /**
     * 返回信息
     */
    private retData systemRetData;

    /**
     * The third argument is stored as the nested error code, not as a status. When Gson fills this
     * class instead, it reads errCode from a nested systemRetData object.
     */
    SystemStatusDescription(String status, String descption, String retcode) {
        systemStatus = status;
        statusDescription = descption;
        systemRetData = new retData();
        systemRetData.errCode = retcode;
    }

    public String getSystemStatus() {
        return systemStatus;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public String getErrCode() {
        return systemRetData.errCode;
    }
}

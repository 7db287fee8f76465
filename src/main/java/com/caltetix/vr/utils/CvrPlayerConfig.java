/*
 * Process-wide SDK settings kept in public static fields, each with a built-in default.
 * loading(File) overwrites them from a Java properties file, and loading(String) only resolves the
 * fixed file name in a folder. printString renders most fields as a block for logging. Missing
 * keys fall back to per-key defaults, and for several keys that default is the current field
 * value, so a reload keeps earlier values rather than the built-ins. Any exception, such as a
 * missing file or a non-numeric value, is logged and ends loading. Fields assigned earlier in that
 * call stay changed and the rest stay untouched.
 */
package com.caltetix.vr.utils;

import com.caltetix.vr.CvrLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * CloudVRPlayer SDK配置类
 * */
public class CvrPlayerConfig {
    @Deprecated
    public static final int START_Mode_IP = 0;
    @Deprecated
    public static final int START_Mode_URL = 1;
    @Deprecated
    public static final int START_Mode_TLS = 2;

    private final static String CONFIG_NAME = "cvr-config.txt";

    /**
     * Starts in URL mode (1) until loading replaces it.
     */
    public static int startMode = START_Mode_URL;

    /* TLS Url或服务器的Url */
    public static String url = null;
    public static String appId = "90001011";
    public static int logOurLevel = 4;
    public static int statisticsUpLoad = 0;
    public static String statisticsUpLoadUrl = "";
    public static boolean isLogSaveLocation = false;
    public static int printFrameTimeDelay = 0;
    public static int deviceTypeCode = 553717761;
    /**
     * loading never reads appName or operateUserID, so they keep these values unless assigned
     * elsewhere.
     */
    public static String appName = "Unkonw";
    public static String operateUserID = "Unkonw";
    public static String adapt_platform = "";

    /** 标识是否上报用户行为 */
    public static int isUploadAction = 1;

    /** 标识是否需要开启cvr  AndroidTV筛选功能*/
    public static  boolean isStartedCastScreen = true;
    /** 网关地址 */
    public static String castScreenUrl = "";
    /** 双路播放需要的新推流地址 */
    public static String castScreenSimulationDoublePass = "";

    public static void loading(File file){
        try{
            Properties pro = new Properties();
            InputStream in = new FileInputStream(file);
            pro.load(in);
            in.close();
            // StartMode is read first. Only when that gives 1 is the older StartModel key read,
            // and then StartModel wins. For example, StartMode absent and StartModel=0 give 1 and
            // then 0.
            startMode = Integer.parseInt(pro.getProperty("StartMode", START_Mode_URL + ""));
            // adapt history
            if (startMode == START_Mode_URL) {
                startMode = Integer.parseInt(pro.getProperty("StartModel", START_Mode_URL + ""));
            }

            // 注意不要给定默认值
            url = pro.getProperty("Url");
            if (url == null) {
                // adapt history
                url = pro.getProperty("Tls", url);
            }

            appId = pro.getProperty("AppId", appId);
            // These keys default to fixed literals, so a missing key resets the field to its
            // built-in value even after an earlier load.
            logOurLevel = Integer.parseInt(pro.getProperty("LogOutLevel", "4"));
            statisticsUpLoad = Integer.parseInt(pro.getProperty("StatisticsUpLoad", "0"));
            statisticsUpLoadUrl = pro.getProperty("StatisticsUpLoadUrl", statisticsUpLoadUrl);
            isLogSaveLocation = Boolean.parseBoolean(pro.getProperty("LogSaveLocation", "false"));
            printFrameTimeDelay = Integer.parseInt(pro.getProperty("PrintFrameTimeDelay", "0"));

            // A missing DeviceTypeCode keeps the field's current value.
            deviceTypeCode = Integer.parseInt(pro.getProperty("DeviceTypeCode", deviceTypeCode + ""));

            // Falls back to the url just read, which may be null, not to the field's previous
            // value.
            adapt_platform = pro.getProperty("adapt_platform", url);

            /** for screen cast */
            isStartedCastScreen = Boolean.parseBoolean(pro.getProperty("StartedCastScreen", "true"));
            castScreenUrl = pro.getProperty("CastScreenUrl", castScreenUrl);
            castScreenSimulationDoublePass = pro.getProperty("SimulationDoublePass", castScreenSimulationDoublePass);
            /** 计数上报是否开启，默认开启 */
            isUploadAction = Integer.parseInt(pro.getProperty("IsUploadAction", 1+""));
        }
        catch(Exception e)
        {
            // 使用默认值
            CvrLog.e("CvrPlayerConfig", "loading fail "+ e.getLocalizedMessage());
        }
    }

    /**
     * 配置的读取接口,读取指定路径下的*{@link #CONFIG_NAME}*配置文件.<br/><br/>
     * <strong>注意:</strong><br/>
     * 配置文件中的所有配置项,全部都是有默认值的.请保留这个接口的调用,
     * 并且使用正式下发的配置文件,以确保业务可用。
     * @param dirPath 配置文件的文件夹本地路径
     */
    public static void loading(String dirPath){
        // A missing file surfaces as an exception from the stream opened in loading(File), where
        // it is caught and logged.
        File file = new File(dirPath, CONFIG_NAME);
        loading(file);
    }

    /**
     * castScreenUrl and castScreenSimulationDoublePass are not included, and an unset url or
     * adapt_platform prints as null.
     */
    public static String printString(){
        final StringBuilder sb = new StringBuilder();
        sb.append("=================================================================\n");
        sb.append("StartModel ").append(startMode).append("\n");
        sb.append(" url ").append(url).append("\n");
        sb.append(" appId ").append(appId).append("\n");
        sb.append(" logOurLevel ").append(logOurLevel).append("\n");
        sb.append(" statisticsUpLoad ").append(statisticsUpLoad).append("\n");
        sb.append(" statisticsUpLoadUrl ").append(statisticsUpLoadUrl).append("\n");
        sb.append(" isLogSaveLocation ").append(isLogSaveLocation).append("\n");
        sb.append(" printFrameTimeDelay ").append(printFrameTimeDelay).append("\n");
        sb.append(" deviceTypeCode ").append(deviceTypeCode).append("\n");
        sb.append(" appName ").append(appName).append("\n");
        sb.append(" operateUserID ").append(operateUserID).append("\n");
        sb.append(" isStartedCastScreen ").append(isStartedCastScreen).append("\n");
        sb.append(" adapt_platform ").append(adapt_platform).append("\n");
        sb.append(" isUploadAction ").append(isUploadAction).append("\n");
        sb.append("=================================================================\n");

        return sb.toString();
    }
}

/*
 * Mutable bean for one frame-and-device measurement, with 29 private fields. Most are doubles for
 * stage timings, transfer rates, network delays and battery and CPU readings, alongside String
 * identifiers and an int frame rate. Every field has a plain getter and setter that stores or
 * returns the value unchanged, with no range or null checks. Unlike CvrRuntimeDelay, it has no
 * JSON conversion, and it carries ServerIP, Resolution, BitRate, GetPoseTime and decodeAndBefore,
 * which that class lacks.
 */
package com.caltetix.vr.collector;

/**
 * Implementing Cloneable is what lets super.clone() in clone succeed instead of throwing
 * CloneNotSupportedException.
 */
public class LogInfo implements Cloneable{
    /**
     * No field has an initializer, so doubles start at 0.0, the int at 0 and Strings at null until
     * a setter runs.
     */
    private String DeviceID;
    private String AppName;
    private String TestTime;
    private String Session;
    private String ServerIP;
    private double RenderingTime;      //frame process
    private double GetPoseTime;      //frame process
    private double EncodingTime;     //frame process
    private double DecodingTime;       //frame process
    private double FulshTime;    //frame process
    private double CompletTime;    //frame process
    private double BatteryElectricity;    //phone process
    private double ServerSendRate;    //frame process
    private double TerminalReceiveRate;    //frame process
    private double CpuUsage;       //phone process
    private double Buffering;
    private double BlackBorderRate;
    /**
     * FrameRate is the only integer measurement; a caller holding a double must cast it for the
     * setter and loses any fraction.
     */
    private int FrameRate;
    private double BitRate;
    private String Resolution;
    private double NWDelayHMDToServer;
    private double NWDelayServerToHMD;
    private double decodeAndBefore;
    private double WaitingSendStartTime;
    private double GameTakePoseTime;
    private double TerminalTime;
    private double ServerTime;
    private double FrameTimestamp;
    private double SendStartTime;





    public String getAppName() {
        return AppName;
    }

    public void setAppName(String appName) {
        // Where the parameter name differs from the field only in the case of its first letter,
        // the setter assigns the field directly without this.
        AppName = appName;
    }

    public String getServerIP() {
        return ServerIP;
    }

    public void setServerIP(String serverIP) {
        ServerIP = serverIP;
    }

    public double getWaitingSendStartTime() {
        return WaitingSendStartTime;
    }

    public void setWaitingSendStartTime(double waitingSendStartTime) {
        WaitingSendStartTime = waitingSendStartTime;
    }

    public double getGameTakePoseTime() {
        return GameTakePoseTime;
    }

    public void setGameTakePoseTime(double gameTakePoseTime) {
        GameTakePoseTime = gameTakePoseTime;
    }


    public double getNWDelayHMDToServer() {
        return NWDelayHMDToServer;
    }

    /**
     * The parameter has the same name as the field, so this. is needed. Without it, the assignment
     * would write the parameter to itself and leave the field unchanged.
     */
    public void setNWDelayHMDToServer(double NWDelayHMDToServer) {
        this.NWDelayHMDToServer = NWDelayHMDToServer;
    }

    public double getNWDelayServerToHMD() {
        return NWDelayServerToHMD;
    }

    /**
     * Same shadowing as in the setter above: this. targets the field.
     */
    public void setNWDelayServerToHMD(double NWDelayServerToHMD) {
        this.NWDelayServerToHMD = NWDelayServerToHMD;
    }

    public double getTerminalTime() {
        return TerminalTime;
    }

    public void setTerminalTime(double terminalTime) {
        TerminalTime = terminalTime;
    }


    public double getSendStartTime() {
        return SendStartTime;
    }

    public void setSendStartTime(double sendStartTime) {
        SendStartTime = sendStartTime;
    }

    /**
     * The getter name repeats get because the field itself is named GetPoseTime.
     */
    public double getGetPoseTime() {
        return GetPoseTime;
    }

    public void setGetPoseTime(double getPoseTime) {
        GetPoseTime = getPoseTime;
    }

    public double getServerTime() {
        return ServerTime;
    }

    public void setServerTime(double serverTime) {
        ServerTime = serverTime;
    }

    public double getFrameTimestamp() {
        return FrameTimestamp;
    }

    public void setFrameTimestamp(double frameTimestamp) {
        FrameTimestamp = frameTimestamp;
    }

    public double getDecodeAndBefore() {
        return decodeAndBefore;
    }

    /**
     * The parameter shadows the field here too, so this. is required.
     */
    public void setDecodeAndBefore(double decodeAndBefore) {
        this.decodeAndBefore = decodeAndBefore;
    }

    public double getBuffering() {
        return Buffering;
    }

    public void setBuffering(double buffering) {
        Buffering = buffering;
    }

    public double getRenderingTime() {
        return RenderingTime;
    }

    public void setRenderingTime(double renderingTime) {
        RenderingTime = renderingTime;
    }

    public double getEncodingTime() {
        return EncodingTime;
    }

    public void setEncodingTime(double encodingTime) {
        EncodingTime = encodingTime;
    }

    public double getDecodingTime() {
        return DecodingTime;
    }

    public void setDecodingTime(double decodingTime) {
        DecodingTime = decodingTime;
    }

    public double getFulshTime() {
        return FulshTime;
    }

    public void setFulshTime(double fulshTime) {
        FulshTime = fulshTime;
    }

    public double getCompletTime() {
        return CompletTime;
    }

    public void setCompletTime(double completTime) {
        CompletTime = completTime;
    }

    public double getServerSendRate() {
        return ServerSendRate;
    }

    public void setServerSendRate(double serverSendRate) {
        ServerSendRate = serverSendRate;
    }

    public double getTerminalReceiveRate() {
        return TerminalReceiveRate;
    }

    public void setTerminalReceiveRate(double terminalReceiveRate) {
        TerminalReceiveRate = terminalReceiveRate;
    }

    public double getBatteryElectricity() {
        return BatteryElectricity;
    }

    public void setBatteryElectricity(double batteryElectricity) {
        BatteryElectricity = batteryElectricity;
    }

    public double getCpuUsage() {
        return CpuUsage;
    }

    public void setCpuUsage(double cpuUsage) {
        CpuUsage = cpuUsage;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public double getBlackBorderRate() {
        return BlackBorderRate;
    }

    public void setBlackBorderRate(double blackBorderRate) {
        BlackBorderRate = blackBorderRate;
    }

    public String getResolution() {
        return Resolution;
    }

    public void setResolution(String resolution) {
        Resolution = resolution;
    }

    public double getBitRate() {
        return BitRate;
    }

    /**
     * BitRate is a double here, matching the double bit rate kept by LogTransmission.
     */
    public void setBitRate(double bitRate) {
        BitRate = bitRate;
    }

    public int getFrameRate() {
        return FrameRate;
    }

    public void setFrameRate(int frameRate) {
        FrameRate = frameRate;
    }

    public String getTestTime() {
        return TestTime;
    }

    public void setTestTime(String testTime) {
        TestTime = testTime;
    }

    public String getSession() {
        return Session;
    }

    public void setSession(String session) {
        Session = session;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

/*
 * Stand-in for the cloud SDK's info service (not served by any registry): keeps the extra parameters it is given,
 * in order (a later value of a key replaces the earlier one in its place), and logs what it got and what it keeps
 * (tag "VRCyberInfoService").
 */
package com.com.cybercloud.vr;

import android.util.Log;

import java.util.LinkedHashMap;

public class VRCyberInfoService {
    private static final VRCyberInfoService INSTANCE = new VRCyberInfoService();

    private final LinkedHashMap<String, String> extParams = new LinkedHashMap<>();

    public static VRCyberInfoService get() {
        return INSTANCE;
    }

    public synchronized void addExtParam(LinkedHashMap<String, String> params) {
        if (params != null) {
            extParams.putAll(params);
        }
        Log.i("VRCyberInfoService", "addExtParam " + params + " -> " + extParams);
    }
}

/*
 * Builds the fields that every report starts with. The app key is copied once from the init
 * params. Package name, OS release, device model and a millisecond wall-clock timestamp are read
 * on each build call, so every report gets its own time.
 */
package com.appodeal.ads.services.crash_hunter;

import android.content.Context;
import android.os.Build;

import com.appodeal.ads.ApdServiceInitParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the app and the device at the time of a report.
 */
class CrashInfoBuilder {
    private final String appKey;

    CrashInfoBuilder(ApdServiceInitParams params) {
        this.appKey = params.getAppKey();
    }

    JSONObject build(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("app_key", appKey);
        json.put("package_name", context.getPackageName());
        json.put("os_version", Build.VERSION.RELEASE);
        json.put("device_model", Build.MODEL);
        json.put("timestamp", System.currentTimeMillis());
        return json;
    }
}

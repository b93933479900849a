// Stand-in for what the ad SDK's core hands a service at start: the app key and the service's config.
package com.appodeal.ads;

import org.json.JSONObject;

public class ApdServiceInitParams {
    private final String appKey;
    private final JSONObject jsonData;

    public ApdServiceInitParams(String appKey, JSONObject jsonData) {
        this.appKey = appKey;
        this.jsonData = jsonData;
    }

    public String getAppKey() {
        return appKey;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }
}

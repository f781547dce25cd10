package com.meltedex.worker;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class RequestBuilder {

    static JSONObject buildBaseJson(BaseRequest r) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("application_id", r.userId);
        data.put("os_version", r.osVersion);
        data.put("user_id", r.playerId);
        data.put("imei", r.cookieHeader);
        data.put("is_test", r.sessionKey);
        data.put("bundle_id", r.language);
        data.put("bundle_version", r.gameId);
        data.put("sdk_version", r.deviceId);
        return data;
    }

    static JSONObject buildEnvelope(BaseRequest r, JSONObject data)
            throws JSONException {
        JSONObject outerData = new JSONObject();
        outerData.put("application_id", r.userId);
        outerData.put("security_v", Config.WRAPPER_VERSION);
        outerData.put("s", r.secret);
        outerData.put("g", r.appId);
        outerData.put("data", data);
        return outerData;
    }

    static String extractCookie(HttpResult result) {
        if (result == null || result.headers == null)
            return null;

        try {
            String data = result.headers.getString("Set-Cookie");

            if (data != null) {
                String[] split = data.trim().split(";");
                if (split != null)
                    return split[0];
            }
        } catch (JSONException e) {
        }

        return null;
    }

    static Map<String, String> buildAuthHeaders(BaseRequest r) {
        Map<String, String> headers = new HashMap<String, String>();

        String auth = r.playerId + ":" + r.userId;
        if (Double.parseDouble(Config.WRAPPER_VERSION) >= 0.4) {
            auth = r.cookieHeader + ":" + r.userId + ":" + r.playerId;
        }
        String basicAuth = "Basic "
                + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        headers.put("Authorization", basicAuth);
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");

        return headers;
    }

    static Map<String, String> buildAuthHeadersWithCookie(BaseRequest r, String cookie) {
        Map<String, String> headers = buildAuthHeaders(r);
        if (cookie != null)
            headers.put("Cookie", cookie);
        return headers;
    }

}

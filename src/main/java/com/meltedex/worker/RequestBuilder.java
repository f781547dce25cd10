/*
 * Builds the JSON and headers shared by the request types. buildBaseJson gives the identity fields
 * every request starts with; the device and score builders add their own fields, then
 * buildEnvelope wraps the data with the IV and key that NetworkClient encrypts with and removes.
 * buildAuthHeaders gives Basic auth and JSON content headers, optionally with a cookie taken
 * earlier from a response by extractCookie.
 */
package com.meltedex.worker;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class RequestBuilder {

    /**
     * is_test carries the root and install status code, not a boolean.
     */
    static JSONObject buildBaseJson(BaseRequest r) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("application_id", r.appId);
        data.put("os_version", r.osVersion);
        data.put("user_id", r.udid);
        data.put("imei", r.imei);
        data.put("is_test", r.rootStatus);
        data.put("bundle_id", r.bundleId);
        data.put("bundle_version", r.bundleVersion);
        data.put("sdk_version", r.sdkVersion);
        return data;
    }

    /**
     * s and g hold the IV and key for NetworkClient's encryption and are removed there before
     * posting.
     */
    static JSONObject buildEnvelope(BaseRequest r, JSONObject data)
            throws JSONException {
        JSONObject outerData = new JSONObject();
        outerData.put("application_id", r.appId);
        outerData.put("security_v", Config.WRAPPER_VERSION);
        outerData.put("s", r.iv);
        outerData.put("g", r.secretKey);
        outerData.put("data", data);
        return outerData;
    }

    /**
     * Keeps the part before the first ";", so "sid=abc; Path=/" gives "sid=abc"; a missing header
     * or failed lookup gives null.
     */
    static String extractCookie(HttpResult result) {
        if (result == null || result.headers == null)
            return null;

        try {
            String data = result.headers.getString(Config.SET_COOKIE_HEADER);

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

        String auth = r.udid + ":" + r.appId;
        // When WRAPPER_VERSION, read as a number, reaches SECURITY_VERSION_IMEI, the credentials
        // become imei:appId:udid; below it they stay udid:appId.
        if (Double.parseDouble(Config.WRAPPER_VERSION) >= Config.SECURITY_VERSION_IMEI) {
            auth = r.imei + ":" + r.appId + ":" + r.udid;
        }
        String basicAuth = "Basic "
                + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        headers.put("Authorization", basicAuth);
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");

        return headers;
    }

    /**
     * Same headers as buildAuthHeaders, with Cookie added only when a cookie is available.
     */
    static Map<String, String> buildAuthHeadersWithCookie(BaseRequest r, String cookie) {
        Map<String, String> headers = buildAuthHeaders(r);
        if (cookie != null)
            headers.put("Cookie", cookie);
        return headers;
    }

}

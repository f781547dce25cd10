/*
 * Registers the device with the server and turns the reply into a TournamentConfig. registerDevice
 * calls sendInitRequest, which layers device fields over the shared base JSON, wraps them with
 * buildEnvelope and posts them to the init endpoint with Basic auth headers. The JSON reply is
 * then read: a false "result" becomes an exception carrying the server's error text, otherwise the
 * session fields and the cookie from the response headers are copied into the config.
 */
package com.meltedex.worker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DeviceRegistrar extends RequestBuilder {

    static TournamentConfig registerDevice(DeviceRequest request)
            throws Exception {
        HttpResult result = sendInitRequest(request);
        if (result == null)
            throw new RegistrationException("device registration failed");

        JSONObject resultJson = new JSONObject(result.body);
        // The server reports failure in the body, so a successful HTTP status can still end here
        // with its "error" text.
        if (!resultJson.getBoolean("result"))
            throw new Exception("device registration failed: "
                    + resultJson.getString("error"));
        // getString, getBoolean and getInt throw JSONException when a key is absent, so each of
        // these fields is required; is_post_score is turned into the string "true" or "false".
        TournamentConfig session = new TournamentConfig(
                resultJson.getString("session_id"),
                String.valueOf(resultJson.getBoolean("is_post_score")),
                resultJson.getString("url_webview"),
                resultJson.getString("is_show_button"),
                extractCookie(result),
                resultJson.getInt("webview_width_percentage"),
                resultJson.getInt("webview_height_percentage"));
        // hack_apps is optional: a missing key throws JSONException, which is swallowed, and the
        // config is returned without it.
        try {
            String hackApps = resultJson.getString("hack_apps");
            if (hackApps != null) {
                session.setHackApps(hackApps);
            }
        } catch (JSONException e) {
        }
        return session;
    }

    /**
     * Optional device fields are added only when non-null; is_fresh_install is written both inside
     * the data and on the outer envelope.
     */
    private static HttpResult sendInitRequest(DeviceRequest r) throws Exception {

        JSONObject data = buildBaseJson(r);
        data.put("device_model", r.deviceModel);
        data.put("device_make", r.deviceMake);
        data.put("language_code", r.languageCode);
        if (r.networkType != null)
            data.put("network_type", r.networkType);
        if (r.freshInstall != null)
            data.put("is_fresh_install", r.freshInstall);
        if (r.emails != null)
            data.put("emails", new JSONArray(r.emails));
        if (r.bluetooth != null)
            data.put("bluetooth", r.bluetooth);
        if (r.md5 != null)
            data.put("md5", r.md5);

        JSONObject outerData = buildEnvelope(r, data);
        if (r.freshInstall != null)
            outerData.put("is_fresh_install", r.freshInstall);

        // NetworkClient encrypts the inner data with the envelope's s and g values before posting
        // to BASE_URL + "/init".
        HttpResult result = NetworkClient.sendRequest(
                Config.BASE_URL + "/" + "init",
                outerData, buildAuthHeaders(r));
        if (result == null)
            throw new RegistrationException("init");
        return result;
    }

}

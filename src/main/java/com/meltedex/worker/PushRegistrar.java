/*
 * Registers a push token with the server: the token is added to the base request JSON, wrapped in
 * an envelope and posted to the register_push endpoint with auth and cookie headers. A null
 * response becomes RegistrationException, and a reply whose "result" is false becomes an Exception
 * carrying the server's "error" text.
 */
package com.meltedex.worker;

import org.json.JSONObject;

class PushRegistrar extends RequestBuilder {

	static void registerPush(PushRequest pushRequest)
			throws Exception {
		HttpResult response = sendPushRegistration(pushRequest);
		// sendPushRegistration already throws on a null response, so this check is a second guard.
		if (response == null) {
			throw new RegistrationException("register_push");
		} else {
			JSONObject jsonObject = new JSONObject(response.body);
			if (!jsonObject.getBoolean("result")) {
				throw new Exception("Push registration failed: "
						+ jsonObject.getString("error"));
			}
		}
	}

	private static HttpResult sendPushRegistration(
			PushRequest pushRequest) throws Exception {

		Logger.debug("pushing token: " + pushRequest.pushToken);

		String apiEndPoint = "register_push";
		JSONObject data = buildBaseJson(pushRequest);

		data.put("token", pushRequest.pushToken);
		JSONObject dataForRequest = buildEnvelope(pushRequest, data);
		String url = Config.BASE_URL + "/" + apiEndPoint;
		HttpResult response = NetworkClient.sendRequest(url, dataForRequest,
				buildAuthHeadersWithCookie(pushRequest, pushRequest.cookies));
		if (response == null) {
			throw new RegistrationException(apiEndPoint);
		}

		return response;
	}
}

package com.meltedex.worker;

import org.json.JSONObject;

class PushRegistrar extends RequestBuilder {

	static void registerPush(PushRequest pushRequestState)
			throws Exception {
		HttpResult response = sendPushRegistration(pushRequestState);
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
			PushRequest pushRequestState) throws Exception {

		Logger.debug("pushing token: " + pushRequestState.pushToken);

		String apiEndPoint = "register_push";
		JSONObject data = buildBaseJson(pushRequestState);

		data.put("token", pushRequestState.pushToken);
		JSONObject dataForRequest = buildEnvelope(pushRequestState, data);
		String url = Config.BASE_URL + "/" + apiEndPoint;
		HttpResult response = NetworkClient.sendRequest(url, dataForRequest,
				buildAuthHeadersWithCookie(pushRequestState, pushRequestState.cookies));
		if (response == null) {
			throw new RegistrationException(apiEndPoint);
		}

		return response;
	}
}

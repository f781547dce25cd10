/*
 * Sends every request to the server. sendRequest takes an envelope built by RequestBuilder,
 * encrypts its "data" member with aesEncrypt using the envelope's "s" value as IV and "g" value as
 * key, drops both of them, and hands the result to doPost. doPost sends the JSON as a POST body
 * with the given headers and wraps a successful response in HttpResult, returning null for HTTP
 * error statuses.
 */
package com.meltedex.worker;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

class NetworkClient {
	static HttpResult sendRequest(String url, JSONObject data,
								  Map<String, String> headers) throws Exception {
		if (data == null) {
			Logger.debug("request data missing, can not send network request");
			throw new Exception("Null payload");
		}
		// Reparsing builds a separate object, so the caller's envelope keeps its s and g and its
		// plain data.
		JSONObject jsonObject = new JSONObject(data.toString());
		// The "data" member is a nested JSON object; getString yields its JSON text, which is what
		// gets encrypted.
		String clearData = jsonObject.getString("data");
		String cipherdata = Crypto.aesEncrypt(jsonObject.getString("s"), jsonObject.getString("g"), clearData);
		jsonObject.put("data", cipherdata);

		// Removed after encryption so neither value is posted.
		jsonObject.remove("s");
		jsonObject.remove("g");
		Logger.debug("url hit: " + url + "\ndata: " + clearData);
		HttpResult result = doPost(headers, jsonObject, url);
		Logger.debug(result + "");

		return result;
	}

	private static HttpResult doPost(Map<String, String> headers,
									 JSONObject data, String requestURL) throws Exception {
		HttpResult result = null;
		if (data == null)
		{
			return result;
		}
		DefaultHttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(requestURL);

			StringEntity se = new StringEntity(data.toString());
			post.setEntity(se);

			if (headers != null) {
				Set<String> ks = headers.keySet();
				for (String key : ks) {
					String v = headers.get(key);
					if (v == null)
						continue;
					post.addHeader(key, v);
				}
			}
			HttpResponse response = client.execute(post);
			// Any status of 400 or more returns null rather than throwing, and callers read null
			// as a failed request.
			if (response.getStatusLine().getStatusCode() >= 400) {
				Logger.debug("network response code: "
						+ response.getStatusLine());
				return null;
			}
			result = new HttpResult(response);
		} catch (IOException e) {
			throw new Exception("Could not connect to server.");
		} finally {
			// A new client is created per call, so its connection manager is shut down on every
			// exit path, including the null-returning one.
			if (client != null)
				client.getConnectionManager().shutdown();
		}

		return result;
	}
}

/*
 * Copies an Apache HttpResponse into plain fields: the status code and reason phrase, the body
 * read into a string, and the headers as a JSON object. The constructor never throws. A failure is
 * printed, and any field not yet filled keeps its default, such as statusCode 0.
 */
package com.meltedex.worker;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class HttpResult {
	int statusCode;
	String statusMessage;
	String body;
	JSONObject headers;

	public HttpResult(HttpResponse response) {
		try {
			HttpEntity he = response.getEntity();
			// A response with no entity leaves body null instead of failing.
			body = he == null ? null : EntityUtils.toString(he);

			try {
				// A header parse failure is printed and leaves headers null, but the status line
				// is still read.
				headers = parseHeaders(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (response.getStatusLine() != null) {
				statusCode = response.getStatusLine().getStatusCode();
				statusMessage = response.getStatusLine().getReasonPhrase();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private JSONObject parseHeaders(HttpResponse response)
			throws JSONException {
		if (response == null) {
			return null;
		}

		JSONObject headers = new JSONObject();
		// JSONObject.put replaces existing keys, so for repeated header names only the last value
		// is kept.
		for (Header header : response.getAllHeaders()) {
			headers.put(header.getName(), header.getValue());
		}

		return headers;
	}


	@Override
	public String toString() {
		return "Response: {" + "\nstatusCode: " + statusCode
				+ " statusMsg: " + statusMessage + " headers: " + headers
				+ " body: " + body + "\n}";
	}

	protected int getStatusCode(){
		return statusCode;
	}
}

/*
 * Posts a resume request and turns the reply into a TournamentStatus. requestResume builds the
 * base JSON and envelope, adds auth and cookie headers and posts to the resume endpoint; resume
 * then checks "result" and reads the two status fields.
 */
package com.meltedex.worker;

import java.util.Map;

import org.json.JSONObject;

class ResumeClient extends RequestBuilder {

    /**
     * Sends the resume request and returns the tournament status from the
     * response.
     *
     * @param resumeRequest
     * @throws Exception
     */
    static TournamentStatus resume(ResumeRequest resumeRequest) throws Exception {
        HttpResult response;
        response = requestResume(resumeRequest);
        if (response == null) {
            throw new RegistrationException("resume failed");
        }
        // org.json's getBoolean and getString throw JSONException for a missing key, so a
        // successful reply must carry both is_tournament and url_meltedex_button.
        JSONObject jsonObject = new JSONObject(response.body);

        if (!jsonObject.getBoolean("result")) {
            throw new Exception("resume failed: " + jsonObject.getString("error"));
        }

        return new TournamentStatus(jsonObject.getBoolean("is_tournament"), jsonObject.getString("url_meltedex_button"));
    }

    private static HttpResult requestResume(ResumeRequest resumeRequest) throws Exception {
        String apiEndPoint = "resume";
        JSONObject data = buildBaseJson(resumeRequest);
        JSONObject dataForRequest = buildEnvelope(resumeRequest, data);
        String url = Config.BASE_URL + "/" + apiEndPoint;

        Map<String, String> headers = buildAuthHeadersWithCookie(resumeRequest, resumeRequest.cookies);
        HttpResult response = NetworkClient.sendRequest(url, dataForRequest, headers);

        // A null response from NetworkClient becomes RegistrationException naming the endpoint,
        // before resume's own null check.
        if (response == null) {
            throw new RegistrationException(apiEndPoint);
        }
        return response;
    }
}

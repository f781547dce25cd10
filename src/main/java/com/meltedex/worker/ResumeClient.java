package com.meltedex.worker;

import java.util.Map;

import org.json.JSONObject;

class ResumeClient extends RequestBuilder {

    /**
     * Sends the resume request and returns the tournament status from the
     * response.
     *
     * @param resumeRequestState
     * @throws Exception
     */
    static TournamentStatus resume(ResumeRequest resumeRequestState) throws Exception {
        HttpResult response;
        response = requestResume(resumeRequestState);
        if (response == null) {
            throw new RegistrationException("resume failed");
        }
        JSONObject jsonObject = new JSONObject(response.body);

        if (!jsonObject.getBoolean("result")) {
            throw new Exception("resume failed: " + jsonObject.getString("error"));
        }

        TournamentStatus tournamentStatusState = new TournamentStatus(jsonObject.getBoolean("is_tournament"), jsonObject.getString("url_meltedex_button"));
        return tournamentStatusState;
    }

    private static HttpResult requestResume(ResumeRequest resumeRequestState) throws Exception {
        String apiEndPoint = "resume";
        JSONObject data = buildBaseJson(resumeRequestState);
        JSONObject dataForRequest = buildEnvelope(resumeRequestState, data);
        String url = Config.BASE_URL + "/" + apiEndPoint;

        Map<String, String> headers = buildAuthHeadersWithCookie(resumeRequestState, resumeRequestState.cookies);
        HttpResult response = NetworkClient.sendRequest(url, dataForRequest, headers);

        if (response == null) {
            throw new RegistrationException(apiEndPoint);
        }
        return response;
    }
}

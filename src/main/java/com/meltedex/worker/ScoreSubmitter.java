/*
 * Prepares a score report: base fields, the score, a checksum from Crypto.encrypt, then an
 * envelope, which is queued instead of posted directly. Any other failure is printed and the score
 * is dropped.
 */
package com.meltedex.worker;

import java.util.List;

import org.json.JSONObject;

class ScoreSubmitter extends RequestBuilder {

	static void submitScore(ScoreRequest request, Meltedex meltedex) {
		sendScore(request, meltedex);
	}

	private static void sendScore(ScoreRequest request, Meltedex meltedex) {

		 try {
			JSONObject data = buildBaseJson(request);
			data.put("score", request.score);

			try {
			// Five shares joined by commas, the trailing comma then removed; for score "5" it
			// might read "1,0,4,0,0". A score that is not an integer skips the checksum but is
			// still queued.
			List<String> checkSumList = Crypto.encrypt(request.score, 5);
			StringBuilder checksum = new StringBuilder("");
            for(String value : checkSumList)
                checksum.append(value).append(",");
            checksum.deleteCharAt(checksum.length() - 1);

			data.put("checksum", checksum);
			} catch (NumberFormatException e) {
				Logger.debug("no checksum for a score that is not a whole number");
			}
			JSONObject outerData = buildEnvelope(request, data);
			ScoreQueue.sharedInstance(meltedex).enqueue(outerData);

		 } catch (Exception e) {
			e.printStackTrace();
		 }

	}

}

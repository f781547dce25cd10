/*
 * Builds request descriptions for the GreedyGame REST API: each factory formats a URL under the v1
 * base with format=json and pairs it with a NAME tag and a null parameter list.
 */
package com.greedygame.android;

import java.util.List;

import org.apache.http.NameValuePair;

public class GreedyAPI {

	public enum NAME {INIT,DELIVERY};	

	private static String   API_BASE               = "https://api.greedygame.com/v1";

	/**
	 * Plain holder; both factories here leave value null.
	 */
	public static class API {
		public String url;
		public NAME name;
		public List<NameValuePair> value;

		public API(String url, NAME name, List<NameValuePair> value) {
			this.url = url;
			this.name = name;
			this.value = value;
		}
	}


	public static API apiInit(String game_id)
	{
		String url = String.format("%s/init/%s?format=json",API_BASE,game_id);

		return new API(url, NAME.INIT, null);
	}

	public static API apiDelivery(String game_id,String theme_id,String unit,String random)
	{
		// Segments go into the path in the order game, theme, unit, random, with no escaping.
		String url = String.format("%s/delivery/image/%s/%s/%s/%s?format=json",API_BASE,game_id,theme_id,unit,random);
		return new API(url, NAME.DELIVERY, null);
	}
}

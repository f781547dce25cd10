/*
 * Holds the tournament settings returned by device registration: id, the score-posting flag as a
 * string, popup URL, title, cookies and popup size. hackApps is set separately and read as a
 * comma-separated list of package names.
 */
package com.meltedex.worker;

class TournamentConfig {
	
	private String id;
	private String postScoreEnabled;
	private String popupUrl;
	private String title;
	private String cookies;
	/**
	 * MeltedexActivity treats the popup width and height as percentages of the screen, dividing by
	 * 100.
	 */
	private int popupWidth;
	private int popupHeight;
	/**
	 * The constructor does not set it, so it stays null until setHackApps is called.
	 */
	private String hackApps;
	
	public TournamentConfig(String id, String postScoreEnabled,
			String popupUrl, String title, String cookies, int popupWidth, int popupHeight){
		this.id = id;
		this.postScoreEnabled = postScoreEnabled;
		this.popupUrl = popupUrl;
		this.title = title;
		this.cookies = cookies;
		this.popupWidth = popupWidth;
		this.popupHeight = popupHeight;
	}

	public String getCookies() {
		return cookies;
	}

	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
	}

	public String getPostScoreEnabled() {
		return postScoreEnabled;
	}

	public String getPopupUrl() {
		return popupUrl;
	}

	public int getPopupWidth() {
		return popupWidth;
	}

	public int getPopupHeight() {
		return popupHeight;
	}

	public String getHackApps() {
		return hackApps;
	}

	public void setHackApps(String hackApps) {
		this.hackApps = hackApps;
	}
}

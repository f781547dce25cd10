package com.fenreren;

/**
 * The host's delegate, set on WaterfallAds.s_fenreRenDelegate through JNI.
 */
public interface AdNetworkInterface {
	public void adLoadedDL(int adNetwork);

	public void adDisplayedDL(int adNetwork);

	/**
	 * Asked before an interstitial shows; false keeps it from showing.
	 */
	public boolean shouldDisplayInterStitialAdDL();

	public boolean isAutoCacheDL();
}

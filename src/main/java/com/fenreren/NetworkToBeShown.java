package com.fenreren;

import com.parse.ParseObject;

/**
 * An ad network's place in the waterfall: its weight and the Parse row that configured it.
 */
class NetworkToBeShown {
	WaterfallAds.AdNetwork m_adType;
	/**
	 * Draw weight in the waterfall; a weight of zero is never drawn.
	 */
	int m_freq;
	ParseObject m_AdnetworkParseObject;

	NetworkToBeShown(WaterfallAds.AdNetwork adType, int freq, ParseObject adNetworkParseObject) {
		m_adType = adType;
		m_freq = freq;
		m_AdnetworkParseObject = adNetworkParseObject;
	}
}

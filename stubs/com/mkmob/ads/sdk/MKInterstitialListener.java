// Stand-in for the MKMob ad SDK's interstitial listener (ad services are not rebuilt).
package com.mkmob.ads.sdk;

public interface MKInterstitialListener {
	void onInterstitialLoaded();

	void onInterstitialFailed(int reasonCode);

	void onDismissInterstitialScreen();

	void onShowInterstitialScreen();

	void onLeaveApplication();
}

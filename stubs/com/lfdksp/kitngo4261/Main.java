// Stand-in for the kitngo ad SDK's Main (ad services are not rebuilt): its ads start and show
// nothing.
package com.lfdksp.kitngo4261;

import android.app.Activity;

public class Main {
	public Main(Activity activity) {
	}

	public void start360BannerAd(Activity activity) {
	}

	public void startInterstitialAd(AdConfig.AdType adType) {
	}

	public void startPushAd() {
	}

	public void startIconAd() {
	}
}

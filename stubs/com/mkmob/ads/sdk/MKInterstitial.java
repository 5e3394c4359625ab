// Stand-in for the MKMob ad SDK's MKInterstitial (ad services are not rebuilt): no network, no real
// ad. Loading reports onInterstitialLoaded through the main looper with the state "ready"; show()
// puts up a toast naming the ad slot in place of the full-screen ad.
package com.mkmob.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class MKInterstitial {
	private final Context context;
	private final String adSlotID;
	private MKInterstitialListener listener;
	private String state = "loading";

	public MKInterstitial(Context context, String propertyID, String adSlotID) {
		this.context = context;
		this.adSlotID = adSlotID;
	}

	public void loadInterstitial(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				state = "ready";
				if (listener != null) {
					listener.onInterstitialLoaded();
				}
			}
		});
	}

	public void setAdListener(MKInterstitialListener listener) {
		this.listener = listener;
	}

	public String getState() {
		return state;
	}

	public void show() {
		Toast.makeText(context, "Interstitial " + adSlotID, Toast.LENGTH_SHORT).show();
		listener.onShowInterstitialScreen();
	}
}

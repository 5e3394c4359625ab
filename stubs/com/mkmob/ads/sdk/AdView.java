// Stand-in for the MKMob ad SDK's banner AdView (ad services are not rebuilt): an empty view that
// loads no ad.
package com.mkmob.ads.sdk;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private String propertyID;
	private String adSlotID;

	public AdView(Context context) {
		super(context);
	}

	public void setPropertyID(String propertyID) {
		this.propertyID = propertyID;
	}

	public void setAdSlotID(String adSlotID) {
		this.adSlotID = adSlotID;
	}

	public void loadAd(AdRequest adRequest) {
	}
}

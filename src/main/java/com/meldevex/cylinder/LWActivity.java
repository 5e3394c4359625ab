/*
 * Fullscreen welcome screen that adds a banner ad and sets up several more ad types through the
 * Main helper. Its buttons open the system live wallpaper chooser and then close, show an
 * interstitial ad, or simply close. The back key also shows the interstitial instead of leaving.
 */
package com.meldevex.cylinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lfdksp.kitngo4261.AdConfig;
import com.lfdksp.kitngo4261.Main;
import com.mkmob.ads.sdk.AdRequest;
import com.mkmob.ads.sdk.AdView;
import com.mkmob.ads.sdk.MKInterstitial;
import com.mkmob.ads.sdk.MKInterstitialListener;

public class LWActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The no-title feature has to be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);

		AdView adView = new AdView(this);
		adView.setPropertyID("YOUR_PROPERTY_ID");
		adView.setAdSlotID("YOUR_BANNER_SLOT_ID");
		LinearLayout linearLayout = findViewById(R.id.linearLayout);
		linearLayout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adRequest.setTestMode(false);
		adView.loadAd(adRequest);

		Button setButton = findViewById(R.id.set);
		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent liveWallpapers = new Intent();
				liveWallpapers
						.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
				// finish runs right after launching the chooser, so this screen is not returned to
				// and request code 0 is never handled.
				startActivityForResult(liveWallpapers, 0);
				finish();
			}
		});

		Button visitButton = findViewById(R.id.visit);
		visitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				loadAD();

			}
		});

		Button closeButton = findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		
		// The id and key are set before Main is constructed and the ad types are started.
		AdConfig.setAppId(0);
        AdConfig.setApiKey("YOUR_API_KEY");
        
        Main km = new Main(this);
        km.start360BannerAd(this);
        km.startInterstitialAd(AdConfig.AdType.smartwall);
	    km.startPushAd();
	    km.startIconAd();
	    
	}

	/**
	 * Builds a new interstitial on every call and shows it only when its state reads "ready" at
	 * load time; the other callbacks do nothing.
	 */
	public void loadAD_mkMob() {
		final MKInterstitial interstitial = new MKInterstitial(this, "YOUR_PROPERTY_ID", "YOUR_INTERSTITIAL_SLOT_ID");
		AdRequest adRequest = new AdRequest();
		adRequest.setTestMode(false);
		interstitial.loadInterstitial(adRequest);
		interstitial.setAdListener(new MKInterstitialListener() {
			@Override
			public void onInterstitialLoaded() {
				if ("ready".equals(interstitial.getState())) {
					interstitial.show();
				}
			}

			@Override
			public void onInterstitialFailed(int reasonCode) {

			}

			@Override
			public void onDismissInterstitialScreen() {

			}

			@Override
			public void onShowInterstitialScreen() {

			}

			@Override
			public void onLeaveApplication() {
			}
		});
	}
 
	private void loadAD() {
		loadAD_mkMob();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// One press sends a down and an up event; the up shows the ad.
			if (event.getAction() == KeyEvent.ACTION_UP)
				loadAD();
			result = true;
			break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}
}

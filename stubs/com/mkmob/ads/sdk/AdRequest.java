// Stand-in for the MKMob ad SDK's AdRequest (ad services are not rebuilt): holds the test-mode flag only.
package com.mkmob.ads.sdk;

public class AdRequest {
	private boolean testMode;

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}
}

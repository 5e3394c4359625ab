// Stand-in for the kitngo ad SDK's AdConfig (ad services are not rebuilt): keeps the app id and
// API key.
package com.lfdksp.kitngo4261;

public class AdConfig {
	public enum AdType {
		smartwall
	}

	private static long appId;
	private static String apiKey;

	public static void setAppId(long id) {
		appId = id;
	}

	public static void setApiKey(String key) {
		apiKey = key;
	}
}

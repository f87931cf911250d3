package com.galtalix.game.data;

/**
 * Holder for ad settings. Each string constant is the preference key that GaltaLixSettings uses
 * to store the matching field.
 */
public class AdvParams {
	public static final String TESTING_MODE="testingMode";
	public static final String GONE_WITHOUT_AD="goneWithoutAd";
	public static final String REFRESH_INTERVAL="refreshInterval";
	public static final String DISPLAY_TIME="displayTime";
	public static final String BACKGROUND_COLOR="backgroundColor";
	public static final String ADSPACING = "adspacing";
	public static final String TIME_BETWEEN_AD = "time_between_ad";

	public static final String ADTYPE = "adtype";
	public boolean goneWithoutAd;
	public int refreshInterval;
	public int displayTime;
	public int backgroundColor;
	public boolean testingMode;
	public String adtype;
	public int adspacing;
	public int timeBetweenAd;
	public String appGuid;
}

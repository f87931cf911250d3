/*
 * Drives a full-screen Rhythm AdView that is kept out of gameplay. show and hide switch the
 * container and the view together, with no animation. refreshAd clears readiness before asking the
 * view for a new ad. The view's status callbacks track events, set readiness and forward to the
 * shared callback, and the caller decides when to show a ready ad.
 */
package com.galtalix.game.ads.impl;

import android.view.View;
import android.view.ViewGroup;

import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.ads.BaseAd;
import com.galtalix.game.engine.GaltaLixSettings;
import com.rhythmnewmedia.android.ad.AdManager;
import com.rhythmnewmedia.android.ad.AdView;

public class RhythmInterstitialAd extends BaseAd implements AdManager.AdStatusListener {

	private AdView ad;

	private static final String CATEGORY = "rhythmInterstitial";
	
	@Override
	public void destroy() {
		super.destroy();
		this.ad = null;
	}
	
	/**
	 * The container and the ad view are both set to GONE, and show restores both. This hide does
	 * not report onAdHidden.
	 */
	public void hide() {
		adContainer.setVisibility(View.GONE);
		this.ad.setVisibility(View.GONE);
	}

	public void refreshAd() {
		setAdReady(false);
		// Readiness stays false until onAdReady arrives. If the view reports an error or no ad, it
		// stays false.
		this.ad.refreshAd();
		GaltaLixApplication.trackEvent(CATEGORY, "request");
	}

	private GaltaLixSettings getSettings() {
		return ((GaltaLixApplication)GaltaLixApplication.getBaseCtx().getApplicationContext()).getSettings();
	}

	public void show() {
		adContainer.setVisibility(View.VISIBLE);
		this.ad.setVisibility(View.VISIBLE);
		GaltaLixApplication.trackEvent(CATEGORY, "adShown");
	}

	@Override
	public boolean shouldDisplayDuringGame() {
		return false;
	}

	@Override
	public void init(ViewGroup container, int resId) {
		super.init(container, resId);
		this.ad = (AdView) container.findViewById(resId);
		this.ad.setAdStatusListener(this);
	}

	public void onAdClick(AdView arg0) {
		if (callback != null)
			callback.onAdClick();
		GaltaLixApplication.trackEvent(CATEGORY, "adClick");
	}

	/**
	 * Readiness is set after the callback fires, so isAdReady still returns false inside
	 * onAdReady.
	 */
	public void onAdReady(AdView adView) {
		if (callback != null)
			callback.onAdReady();
		GaltaLixApplication.trackEvent(CATEGORY, "adReady");
		setAdReady(true);
	}

	public void onAdReceived(AdView arg0) {
		if (callback != null)
			callback.onAdReceived();
		GaltaLixApplication.trackEvent(CATEGORY, "adReceived");
	}

	public void onLoadError(AdView arg0, int resultCode) {
		if (callback != null)
			callback.onAdError();
		GaltaLixApplication.trackEvent(CATEGORY, "adError");
		setAdReady(false);
	}

	public void onNoAdAvailable(AdView arg0) {
		if (callback != null)
			callback.onNoAd();
		GaltaLixApplication.trackEvent(CATEGORY, "noAd");
		setAdReady(false);
	}

}

/*
 * Wraps a Rhythm AdView as an in-game banner that fades in and out. refreshAd clears readiness,
 * tracks a request and asks the view for a new ad. The view's status callbacks track events, set
 * readiness and forward to the shared callback. onAdReady does not show the banner, so the caller
 * must call show. hide starts a 300 ms fade-out whose end listener calls hideAd, which makes the
 * container invisible and reports onAdHidden.
 */
package com.galtalix.game.ads.impl;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.ads.BaseAd;
import com.rhythmnewmedia.android.ad.AdManager;
import com.rhythmnewmedia.android.ad.AdView;

public class RhythmBannerAd extends BaseAd implements AdManager.AdStatusListener {

	private AdView ad;

	private static final String CATEGORY = "rhythmBanner";
	
	private Animation inAnimation;
	private Animation outAnimation;

	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * clearAnimation cancels any running fade-in so that the fade-out starts in its place.
	 */
	public void hide() {
		adContainer.clearAnimation();
		adContainer.startAnimation(outAnimation);
	}

	/**
	 * Runs from the fade-out's end listener. INVISIBLE keeps the banner's layout space, unlike
	 * GONE.
	 */
	void hideAd() {
		adContainer.setVisibility(View.INVISIBLE);
		if (callback != null)
			callback.onAdHidden();
	}

	public void init(ViewGroup container, int adResourceId) {
		super.init(container, adResourceId);
		this.ad = (AdView) container.findViewById(adResourceId);

		this.ad.setAdStatusListener(this);
		inAnimation = new AlphaAnimation(0.0f, 1.0f);
		inAnimation.setDuration(300);
		outAnimation = new AlphaAnimation(1.0f, 0.0f);
		outAnimation.setDuration(300);

		outAnimation.setAnimationListener(new AnimListener() {
			public void onAnimationEnd(Animation animation) {
				hideAd();
			}
		});
	}

	public void refreshAd() {
		setAdReady(false);
		GaltaLixApplication.trackEvent(CATEGORY, "request");
		this.ad.refreshAd();
	}

	@Override
	public boolean shouldDisplayDuringGame() {
		return true;
	}

	public void show() {
		// The fade-in runs only on a change to visible, while adShown is tracked on every call.
		if (adContainer.getVisibility() != View.VISIBLE) {

			adContainer.setVisibility(View.VISIBLE);
			adContainer.clearAnimation();
			adContainer.startAnimation(inAnimation);
		}
		GaltaLixApplication.trackEvent(CATEGORY, "adShown");
	}

	public void onAdClick(AdView arg0) {
		if (callback != null)
			callback.onAdClick();
		GaltaLixApplication.trackEvent(CATEGORY, "adClick");
	}

	public void onAdReady(AdView arg0) {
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

	/**
	 * Readiness is cleared before the callback runs, so a callback that checks isAdReady sees
	 * false.
	 */
	public void onLoadError(AdView arg0, int resultCode) {
		GaltaLixApplication.trackEvent(CATEGORY, "adError");
		setAdReady(false);
		if (callback != null)
			callback.onAdError();
	}

	public void onNoAdAvailable(AdView arg0) {
		GaltaLixApplication.trackEvent(CATEGORY, "noAd");
		setAdReady(false);
		if (callback != null)
			callback.onNoAd();
	}

}

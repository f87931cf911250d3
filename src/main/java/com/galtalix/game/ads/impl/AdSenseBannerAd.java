/*
 * Wraps a GoogleAdView as a 320x50 text-and-image banner that fades in and out inside its
 * container. init builds an AdSenseSpec from string resources looked up by name and prepares two
 * 300 ms alpha animations. refreshAd hands that spec to the view, and the view's listener methods
 * record readiness, track events and forward to the shared callback. show and hide fade the
 * container, and hiding finishes only when the fade-out ends. init must run before the other
 * methods, because the view, spec and animations are created there.
 */
package com.galtalix.game.ads.impl;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.ads.BaseAd;
import com.google.ads.AdSenseSpec;
import com.google.ads.AdViewListener;
import com.google.ads.GoogleAdView;

public class AdSenseBannerAd extends BaseAd implements AdViewListener {

	private static final String CATEGORY = "adSenseBanner";
	
	/**
	 * This is the client id
	 */
	private static final String CLIENT_ID = "YOUR_ADSENSE_CLIENT_ID";

	private static final String COMPANY_NAME = "Example Studio Ltd";
	
	private GoogleAdView ad;

	private AlphaAnimation inAnimation;

	private AlphaAnimation outAnimation;

	private AdSenseSpec adSpec;

	@Override
	public void destroy() {
		super.destroy();
		this.ad = null;
		this.adSpec = null;
	}

	public void init(ViewGroup container, int adResourceId, boolean testRun) {

		super.init(container, adResourceId);

		// The view found under adResourceId is cast to GoogleAdView, so the layout must put that
		// view type at this id or the cast throws.
		this.ad = (GoogleAdView) container.findViewById(adResourceId);

		// create an ad request

		AdSenseSpec spec = new AdSenseSpec(CLIENT_ID);
		spec.setClientId(CLIENT_ID);

		// Channel ID
		// --------
		Resources res = container.getContext().getResources();
		// getIdentifier returns 0 when no string resource has this name, and getString(0) then
		// throws Resources.NotFoundException. The same applies to the app_name and google_keywords
		// lookups below.
		int id = res.getIdentifier("adsense_channelid", "string", container
				.getContext().getPackageName());
		spec.setAdType(AdSenseSpec.AdType.TEXT_IMAGE).setChannel(res.getString(id));

		// Company Name
		// ----------
		spec.setCompanyName(COMPANY_NAME);
		// App Name
		// --------
		spec.setAppName(res.getString(res.getIdentifier("app_name", "string",
				container.getContext().getPackageName())));

		// Ad format
		// ---------
		spec.setAdFormat(AdSenseSpec.AdFormat.FORMAT_320x50);

		// Keywords
		// -------
		spec.setKeywords(res.getString(res.getIdentifier("google_keywords",
				"string", container.getContext().getPackageName())));

		spec.setExpandDirection(AdSenseSpec.ExpandDirection.TOP);

		// testRun is passed straight through, so the same spec serves both test and live requests.
		spec.setAdTestEnabled(testRun);

		this.adSpec = spec;

		ad.setFocusable(false);
		ad.setAdViewListener(this);

		inAnimation = new AlphaAnimation(0.0f, 1.0f);
		inAnimation.setDuration(300);
		outAnimation = new AlphaAnimation(1.0f, 0.0f);
		outAnimation.setDuration(300);

		// The fade-out only starts a hide. hideAd runs when the animation ends, so the container
		// stays visible for the 300 ms fade and onAdHidden is reported only afterwards.
		outAnimation.setAnimationListener(new AnimListener() {
			public void onAnimationEnd(Animation animation) {
				hideAd();
			}
		});
	}

	protected void hideAd() {
		adContainer.setVisibility(View.INVISIBLE);
		if (callback != null)
			callback.onAdHidden();
	}
	
	@Override
	public boolean shouldDisplayDuringGame() {
		return true;
	}

	public void hide() {
		adContainer.clearAnimation();
		adContainer.startAnimation(outAnimation);
	}

	/**
	 * && binds tighter than ||, so a request is sent when no ad is ready, or when the container
	 * exists and is visible. A ready ad in a hidden container is not requested again.
	 */
	public void refreshAd() {
		if (!isAdReady() || adContainer != null
				&& adContainer.getVisibility() == View.VISIBLE) {
			// show ad
			GaltaLixApplication.trackEvent(CATEGORY, "request");
			ad.showAds(adSpec);
		}
	}

	public void show() {

		setUnfocusable(ad);

		// The fade-in runs only if the container was not already visible, so repeated calls don't
		// restart it. The adShown event is tracked on every call.
		if (adContainer.getVisibility() != View.VISIBLE) {

			adContainer.setVisibility(View.VISIBLE);
			adContainer.clearAnimation();
			adContainer.startAnimation(inAnimation);
		}
		GaltaLixApplication.trackEvent(CATEGORY, "adShown");
	}

	/**
	 * Walks the view tree depth-first. It clears focusability on each leaf view, and on each
	 * ViewGroup after its children are done.
	 */
	private void setUnfocusable(ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			final View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				setUnfocusable((ViewGroup) child);
			} else {
				child.setFocusable(false);
			}
		}
		viewGroup.setFocusable(false);
	}

	public void onClickAd() {
		if (callback != null)
			callback.onAdClick();
		GaltaLixApplication.trackEvent(CATEGORY, "adClick");
	}

	/**
	 * Readiness is set before the callback fires, so the callback already sees the ad as ready.
	 */
	public void onFinishFetchAd() {
		GaltaLixApplication.trackEvent(CATEGORY, "adReady");
		setAdReady(true);
		if (callback != null)
			callback.onAdReady();
	}

	public void onStartFetchAd() {

	}

	@Override
	public void setAdReady(boolean ready) {
		super.setAdReady(true);
	}
	
}

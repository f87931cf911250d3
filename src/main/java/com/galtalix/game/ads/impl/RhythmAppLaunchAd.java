/*
 * Shows a Rhythm AdView at app launch, but only after the app has been started more than
 * STARTS_BEFORE_ADS times, and hides it after a configured display time. refreshAd clears
 * readiness, requests an ad when the start count allows, and schedules CMD_HIDE after
 * getRhythmAdv().displayTime milliseconds. The AdView's status callbacks track events, set
 * readiness and forward to the shared callback. onAdReady also shows the container at once.
 * shouldDisplayDuringGame returns false, which keeps this ad out of gameplay.
 */
package com.galtalix.game.ads.impl;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.GaltaLixConstants;
import com.galtalix.game.ads.BaseAd;
import com.galtalix.game.engine.GaltaLixSettings;
import com.rhythmnewmedia.android.ad.AdManager;
import com.rhythmnewmedia.android.ad.AdView;

public class RhythmAppLaunchAd extends BaseAd implements AdManager.AdStatusListener {

	private static final String CATEGORY = "rhythmAppLaunch";

	private static final int CMD_HIDE = 10;
	
	private AdView appLaunch;
	
	@Override
	public void destroy() {
		super.destroy();
		this.appLaunch = null;
	}

	public void hide() {
		adContainer.setVisibility(View.GONE);
		if (callback != null)
			callback.onAdHidden();
	}

	public void refreshAd() {

		setAdReady(false);
		// The comparison is strict. With STARTS_BEFORE_ADS at 3, the fourth start is the first to
		// request an ad.
		if (getSettings().getStartCount() > GaltaLixConstants.STARTS_BEFORE_ADS) {
			// refresh after several launches
			appLaunch.refreshAd();
			GaltaLixApplication.trackEvent(CATEGORY, "request");
		}
		// The hide timer is scheduled even when no request was made, so hide and onAdHidden still
		// run once the display time has passed.
		handler.sendEmptyMessageDelayed(CMD_HIDE, getSettings().getRhythmAdv().displayTime);
	}

	/**
	 * Settings are fetched through the application context on every call rather than kept in a
	 * field.
	 */
	private GaltaLixSettings getSettings() {
		return ((GaltaLixApplication)GaltaLixApplication.getBaseCtx().getApplicationContext()).getSettings();
	}

	public void show() {
		adContainer.setVisibility(View.VISIBLE);
		GaltaLixApplication.trackEvent(CATEGORY, "adShown");
	}

	@Override
	public boolean shouldDisplayDuringGame() {
		return false;
	}

	@Override
	public void init(ViewGroup container, int resId) {
		super.init(container, resId);
		this.appLaunch = (AdView) container.findViewById(resId);
		this.appLaunch.setAdType(4);
		this.appLaunch.setAdStatusListener(this);
	}

	public void onAdClick(AdView arg0) {
		if (callback != null)
			callback.onAdClick();
		GaltaLixApplication.trackEvent(CATEGORY, "adClick");
	}

	/**
	 * Unlike the other Rhythm ads, a ready ad is shown immediately, and the CMD_HIDE timer from
	 * refreshAd bounds how long it stays up.
	 */
	public void onAdReady(AdView arg0) {
		if (callback != null)
			callback.onAdReady();
		GaltaLixApplication.trackEvent(CATEGORY, "adReady");
		setAdReady(true);
		show();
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

	/**
	 * The field initializer runs during construction, so this Handler binds to the Looper of the
	 * thread that creates the ad. Messages other than CMD_HIDE are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CMD_HIDE:
				hide();
				break;
			}
		}
	};
}

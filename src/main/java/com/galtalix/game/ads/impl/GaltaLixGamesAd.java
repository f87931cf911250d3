/*
 * Shows an image banner for another app and opens a market search for that app's package when
 * tapped. refreshAd clears readiness and posts a message. About 10 ms later, on the Handler's
 * thread, that message picks the next banner from the settings, and a null result leads to onNoAd
 * instead of onAdReady. show, hide and onClick all use the applicationData field, so they act on
 * whichever banner was picked last.
 */
package com.galtalix.game.ads.impl;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.ads.BaseAd;
import com.galtalix.game.data.AppData;
import com.galtalix.game.data.BannerImagesStore;
import com.galtalix.game.engine.GaltaLixSettings;

/**
 * Ad showing full app banners that link to the market
 */
public class GaltaLixGamesAd extends BaseAd implements View.OnClickListener{

	private ImageView img;
	
	private GaltaLixSettings settings;
	
	private AppData applicationData;
	
	private Handler handler;
	
	@Override
	public void destroy() {
		this.img = null;
		super.destroy();
	}

	@Override
	public void init(ViewGroup container, int adResourceId) {

		super.init(container, adResourceId);

		settings = ((GaltaLixApplication) container.getContext()
				.getApplicationContext()).getSettings();
		this.img = (ImageView) container.findViewById(adResourceId);
		this.img.setOnClickListener(this);
		
		// The no-argument Handler constructor binds to the calling thread's Looper, so init must
		// run on a thread that has one, normally the UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				checkNextBanner();
			}
		};
		
	}

	protected void checkNextBanner() {
		// nextBanner returning null means there is no banner to show, which is reported as onNoAd
		// with readiness false.
		applicationData = settings.nextBanner();
		if (applicationData != null) {
			setAdReady(true);
			callback.onAdReady();
		} else {
			setAdReady(false);
			callback.onNoAd();
		}
	}

	@Override
	public boolean shouldDisplayDuringGame() {
		return true;
	}
	
	public void hide() {
		if (adContainer.getVisibility() != View.GONE) {
			adContainer.setVisibility(View.GONE);
			img.setVisibility(View.GONE);
			// The bitmap reference is dropped while the banner is hidden, and show loads it again
			// from BannerImagesStore.
			img.setImageBitmap(null);
			if (callback != null)
				callback.onAdHidden();
		}
	}

	public void refreshAd() {
		setAdReady(false);
		handler.sendEmptyMessageDelayed(0, 10);
	}

	public void show() {
		// The image is loaded only when the container changes to visible, so calling show again
		// keeps the current bitmap.
		if (adContainer.getVisibility() != View.VISIBLE) {
			adContainer.setVisibility(View.VISIBLE);
			img.setVisibility(View.VISIBLE);
			img.setImageBitmap(BannerImagesStore.getInstance().getImage(applicationData));
		}
	}

	/**
	 * Any Throwable from tracking or from starting the activity is swallowed, for example when no
	 * app handles market: URIs. FLAG_ACTIVITY_NEW_TASK is required when an activity is started
	 * from a context that is not an Activity.
	 */
	protected void launchMarketSearch(AppData application) {
		try {
			// open the market search for the app's package
			GaltaLixApplication.trackPage("click-" + application.appPackage);
			GaltaLixApplication.trackEvent("AFGameBaner", "click");
			final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://search?q=pname:" + application.appPackage));
			marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			GaltaLixApplication.getBaseCtx().startActivity(
					marketIntent);
		} catch (final Throwable e) {
			return;
		}
	}
	
	public void onClick(View v) {
		launchMarketSearch(applicationData);
	}
}

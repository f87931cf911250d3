/*
 * Base for background network jobs. run calls the subclass's onRun, retrying it on exceptions,
 * then reports the outcome to an optional Handler as LOAD_COMPLETE_EVENT or LOAD_ERROR_EVENT.
 * setApp must be called before run, because getHttpClient reads the shared HttpClient from app.
 */
package com.galtalix.game.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.engine.GaltaLixSettings;

import org.apache.http.client.HttpClient;

public abstract class BaseTask implements IBaseTask {

	public static final int LOAD_COMPLETE_EVENT = 5000;
	public static final int LOAD_ERROR_EVENT = 5001;

	private static final String TAG = BaseTask.class.getSimpleName();

	protected GaltaLixApplication app;

	protected String appGuid;
	
	protected Handler handler;

	public String getAppGuid() {
		return appGuid;
	}

	public void setAppGuid(String appGuid) {
		this.appGuid = appGuid;
	}

	@Override
	public void setApp(GaltaLixApplication app) {
		this.app = app;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}

	protected HttpClient getHttpClient() {
		return app.getHttpClient();
	}

	/**
	 * Subclasses override this to send a Message that carries data. Returning null, the default,
	 * makes onFailed and onLoadComplete send an empty message with only the event code.
	 */
	protected Message getMessage(int event) {
		return null;
	}

	@Override
	public void run() {
		try {
			// one initial attempt plus up to three retries
			int retryCount = 3;
			// retryCount goes 3, 2, 1, 0, so onRun gets up to four tries. Success sets it to -1 to
			// leave the loop, and a fourth failure decrements it to -1 and rethrows.
			while (retryCount >= 0) {
				try {
					onRun();
					retryCount = -1;
				} catch (Exception e) {
					retryCount--;
					if (retryCount < 0) {
						throw e;
					}
				}
			}
			onLoadComplete();
		} catch (Throwable e) {
			onFailed();
			if (GaltaLixApplication.isDBG()) {
				Log.e(TAG, "Error in " + this, e);
			}
		}
	}

	protected void onFailed() {
		// Without a handler the outcome is only logged, and only in debug builds.
		if (handler != null) {
			Message msg = getMessage(LOAD_ERROR_EVENT);
			if (msg == null) {
				handler.sendEmptyMessage(LOAD_ERROR_EVENT);
			} else {
				handler.sendMessage(msg);
			}
		}
	}

	protected void onLoadComplete() {
		if (handler != null) {
			Message msg = getMessage(LOAD_COMPLETE_EVENT);
			if (msg == null) {
				handler.sendEmptyMessage(LOAD_COMPLETE_EVENT);
			} else {
				handler.sendMessage(msg);
			}
		}
	}

	protected abstract void onRun() throws Throwable;
	
	protected GaltaLixSettings getSettings() {
		return ((GaltaLixApplication) GaltaLixApplication.getBaseCtx()
				.getApplicationContext()).getSettings();
	}
}

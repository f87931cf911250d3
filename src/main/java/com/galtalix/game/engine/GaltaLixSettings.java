/*
 * Keeps game settings in the private SharedPreferences file "settings". These are the sound,
 * vibration and music flags, a start count, two AdvParams sets, and a rotating banner list that is
 * held only in memory. loadSettings must run first; it reads everything once, guarded by
 * isInitialized, and lets subclasses read their own keys. saveSettings queues saveTask on the
 * application, and that task calls performSaveSettings to write every value under syncObj in a
 * single commit. Until loadSettings has run with a non-null context, settings stays null and
 * saving writes nothing.
 */
package com.galtalix.game.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.data.AdvParams;
import com.galtalix.game.data.AppData;
import com.galtalix.game.http.BaseTask;

import java.util.ArrayList;
import java.util.List;

public abstract class GaltaLixSettings {

	public static final String START_COUNT = "start_count";
	public static final String SOUND = "sound";
	public static final String VIBRATION = "vibration";
	public static final String MUSIC = "music";

	/**
	 * Prepended to the AdvParams keys for the rhythmAdv set, for example "RHYTHM" + "adtype" gives
	 * "RHYTHMadtype", so it never collides with the unprefixed myAdv keys.
	 */
	private static final String PREFIX_RHYTHM = "RHYTHM";
	private SharedPreferences settings;
	private boolean soundEnabled = true;
	private boolean vibrationEnabled = false;
	private boolean musicEnabled;
	private String deviceId;
	private Object syncObj = new Object();
	private boolean isInitialized = false;
	private long startCount = 0;
	private AdvParams rhythmAdv;
	private AdvParams myAdv;
	/**
	 * Defaults used when a key has no stored value; setRhythmAdv builds its default set from them
	 * too.
	 */
	private static final int DEFAULT_TIME_BETWEEN_AD = 240000;
	private static final int DEFAULT_REFRESH_INTERVAL = 15000;
	private static final int DEFAULT_AD_SPACING = 3;

	private static boolean isAtleastEclair = false;

	private List<AppData> banners = new ArrayList<AppData>();

	/**
	 * One reused task instance; each saveSettings call queues it again.
	 */
	private BaseTask saveTask = new BaseTask() {
		@Override
		protected void onRun() throws Throwable {
			performSaveSettings();
		}
	};
	private int bannerIndex = 0;

	static {
		try {
			// True for SDK_INT 5 and above. If BuildHelper fails verification on the running
			// platform, the flag stays false.
			isAtleastEclair = BuildHelper.getSdkVersion() > 4;
		} catch (VerifyError e) {
			isAtleastEclair = false;
		}
	}

	/**
	 * Relies on rhythmAdv and myAdv being non-null. loadSettings sets both whenever it sets
	 * settings.
	 */
	protected final void performSaveSettings() {
		synchronized (syncObj) {
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(SOUND, soundEnabled);
				editor.putBoolean(VIBRATION, vibrationEnabled);
				editor.putBoolean(MUSIC, musicEnabled);
				editor.putLong(START_COUNT, startCount);
				editor.putString(PREFIX_RHYTHM + AdvParams.ADTYPE,
						rhythmAdv.adtype);
				editor.putInt(PREFIX_RHYTHM + AdvParams.BACKGROUND_COLOR,
						rhythmAdv.backgroundColor);
				editor.putInt(PREFIX_RHYTHM + AdvParams.DISPLAY_TIME,
						rhythmAdv.displayTime);
				editor.putInt(PREFIX_RHYTHM + AdvParams.REFRESH_INTERVAL,
						rhythmAdv.refreshInterval);
				editor.putBoolean(PREFIX_RHYTHM + AdvParams.GONE_WITHOUT_AD,
						rhythmAdv.goneWithoutAd);
				editor.putBoolean(PREFIX_RHYTHM + AdvParams.TESTING_MODE,
						rhythmAdv.testingMode);
				editor.putInt(PREFIX_RHYTHM + AdvParams.ADSPACING,
						rhythmAdv.adspacing);
				editor.putInt(PREFIX_RHYTHM + AdvParams.TIME_BETWEEN_AD,
						rhythmAdv.timeBetweenAd);
				// The myAdv set uses the bare keys. appGuid is not written for either set.
				editor.putString(AdvParams.ADTYPE, myAdv.adtype);
				editor.putInt(AdvParams.BACKGROUND_COLOR, myAdv.backgroundColor);
				editor.putInt(AdvParams.ADSPACING, myAdv.adspacing);
				editor.putInt(AdvParams.TIME_BETWEEN_AD, myAdv.timeBetweenAd);
				editor.putInt(AdvParams.DISPLAY_TIME, myAdv.displayTime);
				editor.putInt(AdvParams.REFRESH_INTERVAL, myAdv.refreshInterval);
				editor.putBoolean(AdvParams.GONE_WITHOUT_AD, myAdv.goneWithoutAd);
				editor.putBoolean(AdvParams.TESTING_MODE, myAdv.testingMode);
				// Subclass keys go into the same editor, so they are committed together with the
				// common values.
				performGameSpecificSaveSettings(editor);
				editor.commit();
			}
		}
	}

	protected abstract void performGameSpecificSaveSettings(
			android.content.SharedPreferences.Editor editor);

	public final void loadSettings(Context ctx) {
		synchronized (syncObj) {
			// Only the first call has any effect. isInitialized is set even when ctx is null, and
			// in that case settings stays null for good.
			if (!isInitialized) {
				if (ctx != null) {
					settings = ctx.getSharedPreferences("settings",
							Context.MODE_PRIVATE);
					// Stored values override the field initializers. Missing sound defaults to
					// isAtleastEclair(), and missing vibration and music default to true.
					soundEnabled = settings.getBoolean(SOUND,
							isAtleastEclair());
					vibrationEnabled = settings.getBoolean(VIBRATION, true);
					musicEnabled = settings.getBoolean(MUSIC, true);
					startCount = settings.getLong(START_COUNT, 0);

					TelephonyManager mTelephonyMgr = (TelephonyManager) ctx
							.getApplicationContext().getSystemService(
									Context.TELEPHONY_SERVICE);
					deviceId = mTelephonyMgr.getDeviceId();

					rhythmAdv = new AdvParams();
					rhythmAdv.adtype = settings.getString(PREFIX_RHYTHM
							+ AdvParams.ADTYPE, "");
					rhythmAdv.backgroundColor = settings.getInt(PREFIX_RHYTHM
							+ AdvParams.BACKGROUND_COLOR, 0x00000000);
					rhythmAdv.displayTime = settings.getInt(PREFIX_RHYTHM
							+ AdvParams.DISPLAY_TIME, 5000);
					rhythmAdv.refreshInterval = settings.getInt(PREFIX_RHYTHM
							+ AdvParams.REFRESH_INTERVAL, DEFAULT_REFRESH_INTERVAL);
					rhythmAdv.adspacing = settings.getInt(PREFIX_RHYTHM
							+ AdvParams.ADSPACING, DEFAULT_AD_SPACING);
					rhythmAdv.timeBetweenAd = settings.getInt(PREFIX_RHYTHM
							+ AdvParams.TIME_BETWEEN_AD, DEFAULT_TIME_BETWEEN_AD);
					rhythmAdv.goneWithoutAd = settings.getBoolean(PREFIX_RHYTHM
							+ AdvParams.GONE_WITHOUT_AD, false);
					rhythmAdv.testingMode = settings.getBoolean(PREFIX_RHYTHM
							+ AdvParams.TESTING_MODE, false);

					myAdv = new AdvParams();
					myAdv.adtype = settings.getString(AdvParams.ADTYPE, "");
					myAdv.adspacing = settings.getInt(AdvParams.ADSPACING, DEFAULT_AD_SPACING);
					myAdv.timeBetweenAd = settings.getInt(AdvParams.TIME_BETWEEN_AD, DEFAULT_TIME_BETWEEN_AD);
					myAdv.backgroundColor = settings.getInt(AdvParams.BACKGROUND_COLOR, 0x00000000);
					// myAdv's displayTime defaults to 3000, while rhythmAdv's defaults to 5000.
					myAdv.displayTime = settings.getInt(AdvParams.DISPLAY_TIME, 3000);
					myAdv.refreshInterval = settings.getInt(AdvParams.REFRESH_INTERVAL, DEFAULT_REFRESH_INTERVAL);
					myAdv.goneWithoutAd = settings.getBoolean(AdvParams.GONE_WITHOUT_AD, false);
					myAdv.testingMode = settings.getBoolean(
							AdvParams.TESTING_MODE, false);
					performGameSpecificLoadSettings(settings);
				}
				isInitialized = true;
			}
		}
	}

	protected abstract void performGameSpecificLoadSettings(
			SharedPreferences settings);

	public static final boolean isAtleastEclair() {
		return isAtleastEclair;
	}

	/**
	 * Returns before anything is written, because the write happens when the application runs
	 * saveTask. The application context must be a GaltaLixApplication.
	 */
	public final void saveSettings() {
		GaltaLixApplication app = (GaltaLixApplication) GaltaLixApplication
				.getBaseCtx().getApplicationContext();
		app.addTask(saveTask);
	}

	public final boolean isSoundEnabled() {
		return soundEnabled;
	}

	public final void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public final boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public Object getSyncObj() {
		return syncObj;
	}

	public final void setVibrationEnabled(boolean vibrationEnabled) {
		this.vibrationEnabled = vibrationEnabled;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public final void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public final void setRhythmAdv(AdvParams adv) {
		synchronized (syncObj) {
			if (this.rhythmAdv == null) {
				AdvParams def = new AdvParams();
				def.adspacing = DEFAULT_AD_SPACING;
				def.displayTime = 5000;
				def.timeBetweenAd = DEFAULT_TIME_BETWEEN_AD;
				def.refreshInterval = DEFAULT_REFRESH_INTERVAL;
				this.rhythmAdv = def;
			}
			this.rhythmAdv = adv;
		}
	}

	public final AdvParams getRhythmAdv() {
		return rhythmAdv;
	}

	public final void setMyAdv(AdvParams adv) {
		synchronized (syncObj) {
			this.myAdv = adv;
		}
	}

	public final AdvParams getMyAdv() {
		return myAdv;
	}

	/**
	 * Resetting the index makes nextBanner start again from the first entry of the new list.
	 */
	public final void setBanners(List<AppData> banners) {
		this.bannerIndex = 0;
		this.banners = banners;
	}

	public final List<AppData> getBanners() {
		return banners;
	}

	public final boolean isMusicEnabled() {
		return musicEnabled;
	}
	
	public final void setMusicEnabled(boolean b) {
		this.musicEnabled = b;
	}

	/**
	 * Changes only the in-memory count; it is persisted on the next save.
	 */
	public final void incrementStartCount() {
		startCount++;
	}

	public final long getStartCount() {
		return startCount;
	}

	/**
	 * Round-robin over banners while locked on the list itself. With 3 banners, successive calls
	 * return indexes 0, 1, 2 and then 0 again, because an out-of-range index wraps to 0. A null or
	 * empty list gives null.
	 */
	public final AppData nextBanner() {
		if (banners != null) {
			synchronized (banners) { 
			if (bannerIndex<0||bannerIndex>=banners.size())
				bannerIndex = 0;
			if (!banners.isEmpty())
				return banners.get(bannerIndex++);
			} 
			
		}
		return null;
	}
}

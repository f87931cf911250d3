/*
 * Holds the chosen layout, wallpaper, game mode and level package in one process-wide instance
 * backed by the "local_settings" preferences. loadSettings obtains the preferences object and
 * reads the stored values once; later calls do nothing. saveSettings can persist only after that,
 * because it needs that object. Setters change memory alone until saveSettings commits all four
 * values together.
 */
package com.galtalix.Tangram.engine;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalSettings
{
	public static final String WALLPAPER = "wallpaper";
	public static final String LAYOUT = "layout";
	public static final String GAME_MODE_CHALLENGE = "game_mode_challenge";
	public static final String CURRENT_PACKAGE = "current_package";

	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static LocalSettings factory = new LocalSettings();

	private boolean isInitialized = false;
	
	// Current selected layout
	private int selectedLayout = 7;
	// Current selected wallpaper
	private int selectedWallpaper = 1;
	// Game mode
	private boolean gameModeChallenge = true;
	// Current selected level package
	private int currentPackage=1;

	private SharedPreferences settings;

	private LocalSettings()
	{

	}

	public void saveSettings()
	{
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(WALLPAPER, selectedWallpaper);
			editor.putInt(LAYOUT, selectedLayout);
			editor.putBoolean(GAME_MODE_CHALLENGE, gameModeChallenge);
			editor.putInt(CURRENT_PACKAGE, currentPackage);

			// commit writes synchronously, so the calling thread waits until the values are on
			// disk.
			editor.commit();
		}
	}

	public static LocalSettings getInstance()
	{
		return factory;
	}

	public void loadSettings(Context ctx)
	{
		// A null context still marks loading as done. The defaults then stay, settings stays null,
		// later saves do nothing and later loads cannot retry.
		if (!isInitialized)
		{
			if (ctx != null)
			{
				settings = ctx.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
				// These fallbacks match the field initializers, so a first run and an unloaded
				// instance report the same choices.
				selectedWallpaper = settings.getInt(WALLPAPER, 1);
				selectedLayout = settings.getInt(LAYOUT, 7);
				gameModeChallenge = settings.getBoolean(GAME_MODE_CHALLENGE, true);
				currentPackage=settings.getInt(CURRENT_PACKAGE, 1);
			}

			isInitialized = true;
		}
	}

	public int getSelectedLayout()
	{
		return selectedLayout;
	}

	public void setSelectedLayout(int selectedLayout)
	{
		this.selectedLayout = selectedLayout;
	}

	public int getSelectedWallpaper()
	{
		return selectedWallpaper;
	}

	public void setSelectedWallpaper(int selectedWallpaper)
	{
		this.selectedWallpaper = selectedWallpaper;
	}

	public boolean getGameModeChallenge()
	{
		return gameModeChallenge;
	}

	public void setGameModeChallenge(boolean gameMode)
	{
		gameModeChallenge = gameMode;
	}
	
	public int getCurrentPackage()
	{
		return currentPackage;
	}
	
	public void setCurrentPackage(int packageNumber)
	{
		currentPackage=packageNumber;
	}

}

package com.galtalix.Tangram.engine;

import android.content.SharedPreferences;

import com.galtalix.game.engine.GaltaLixSettings;

/**
 * Stores nothing beyond GaltaLixSettings, and every hook here is empty.
 */
public class Settings extends GaltaLixSettings
{

	@Override
	protected void performGameSpecificSaveSettings(SharedPreferences.Editor editor)
	{

	}

	@Override
	protected void performGameSpecificLoadSettings(SharedPreferences properties)
	{

	}

	/**
	 * This is an overload without an editor parameter, not an override.
	 */
	protected void performGameSpecificSaveSettings()
	{
		
	}

}

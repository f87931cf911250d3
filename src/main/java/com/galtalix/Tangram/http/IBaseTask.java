/*
 * A runnable task that can be handed the application object through setApp.
 */
package com.galtalix.Tangram.http;

import com.galtalix.game.GaltaLixApplication;

public interface IBaseTask extends Runnable
{
	public void setApp(GaltaLixApplication app);
}

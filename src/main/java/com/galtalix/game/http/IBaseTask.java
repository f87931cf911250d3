/*
 * Runnable task that must receive the application object through setApp before it runs.
 */
package com.galtalix.game.http;

import com.galtalix.game.GaltaLixApplication;

public interface IBaseTask extends Runnable {

	void setApp(GaltaLixApplication app);
	
}

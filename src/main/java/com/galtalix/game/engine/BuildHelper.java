package com.galtalix.game.engine;

import android.os.Build;

/**
 * Helper class to get Android SDK version.
 */
public class BuildHelper {
    /**
     * Get sdk version.
     */
    public static int getSdkVersion() {
	return Build.VERSION.SDK_INT;
    }
}

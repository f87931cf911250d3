/*
 * Holds app-wide constants: a start-count threshold and ad-backend endpoint URLs.
 */
package com.galtalix.game;

public final class GaltaLixConstants {

    public static final int STARTS_BEFORE_ADS = 3;

    public static final class Http {

        /**
         * The debug flag is read once, when Http loads.
         */
        public static final String GET_APPS_URL = "http://ads-backend.example/get_apps"
                + (GaltaLixApplication.isDBG() ? "?debugMode=true" : "");
        public static final String GET_ADV_SETTINGS_URL = "http://ads-backend.example/get_adv_settings";
    }
}

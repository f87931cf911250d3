/*
 * Holds the single AdController, created eagerly and returned by getInstance; the private
 * constructor stops any other instance being made.
 */
package com.galtalix.game.ads;

import android.content.Context;

public class AdController {

    private static final AdController instance = new AdController();

    private AdController() {
    }

    public static void initialize(Context context) {
    }

    public static AdController getInstance() {
        return instance;
    }

}

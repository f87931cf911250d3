/*
 * Supplies the game-specific settings object, identifier strings, background music, sound effects
 * and their volumes to the GaltaLixApplication base class by overriding its hooks.
 */
package com.galtalix.Tangram;

import com.galtalix.Tangram.engine.Settings;
import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.engine.GaltaLixSettings;

public class TangramApp extends GaltaLixApplication {

    static final float MUSIC_VOLUME = 0.75f;
    static final float EFFECT_VOLUME = 1.0f;
    
    /**
     * getSFXResources returns this array itself rather than a copy, so any change a caller makes
     * to it is seen by every later call.
     */
    static final int[] SFX = {
        R.raw.chime2,
        R.raw.hint,            
        R.raw.sweepchip_1,
        R.raw.swoosh4hit,   
        R.raw.clock1loopme_fadein,
        R.raw.clock1loopme_fadeout,
        R.raw.detouch,
        R.raw.touch
    };
    
    protected GaltaLixSettings createSettings() {
        return new Settings();
    }
    
    protected String getAppGuid(){
        return this.getString(R.string.app_guid);
    }
    
    @Override
    public String getUa() {
        return this.getString(R.string.ua);
    }
    
    @Override
    protected int getBgMusicResId() {
        return R.raw.bg_music_1;
    }
    
    @Override
    protected float getMusicVolume() {
        return MUSIC_VOLUME;
    }
    
    @Override
    protected int[] getSFXResources() {
        return SFX;
    }
    
    @Override
    protected float getSFXVolume() {
        return EFFECT_VOLUME;
    }
    
}

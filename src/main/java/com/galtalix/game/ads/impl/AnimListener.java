package com.galtalix.game.ads.impl;

import android.view.animation.Animation;

/**
 * Animation listener whose callbacks do nothing; the ads override only what they need.
 */
public class AnimListener implements Animation.AnimationListener {

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}
}

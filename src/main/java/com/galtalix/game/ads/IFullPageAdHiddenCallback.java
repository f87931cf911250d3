/*
 * Called when startingNewGame skips the full-page ad or its timed display ends.
 */
package com.galtalix.game.ads;

public interface IFullPageAdHiddenCallback {

    void onFullPageAutomaticallyHidden();

}

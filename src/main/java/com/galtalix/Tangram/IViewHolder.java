/*
 * Declares a swappable screen that supplies its View, takes data, and receives activity lifecycle,
 * back, key and result callbacks; MultiViewHolder calls its getView and show.
 */
package com.galtalix.Tangram;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

public interface IViewHolder {

    public void setData(Object data);

    public View getView();

    public void initialize(final Activity activity);

    public void show(final boolean isOnlyOneVisible);

    public void onPause();

    public void onResume();

    public void onBack();

    public void onActivityResult(int requestCode, int resultCode, Intent data);

	boolean onKeyDown(int keyCode, KeyEvent event);

}

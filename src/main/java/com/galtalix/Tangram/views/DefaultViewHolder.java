package com.galtalix.Tangram.views;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.galtalix.Tangram.IViewHolder;

/**
 * Base of the view holders. Keeps the parent handler they post to; the calls that a holder does
 * not override do nothing.
 */
public abstract class DefaultViewHolder implements IViewHolder {

    protected Handler handler;

    public DefaultViewHolder(Handler parentHandler) {
        this.handler = parentHandler;
    }

    public void setData(Object data) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onBack() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}

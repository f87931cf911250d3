package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the AdSense SDK's ad view (the ad service can't be had here). Asked for ads, it
 * shows a plain placeholder ad for the request's app and reports the fetch to its listener on the
 * main thread.
 */
public class GoogleAdView extends FrameLayout {

    private AdViewListener listener;

    private final TextView placeholder;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GoogleAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        placeholder = new TextView(context);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        placeholder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickAd();
                }
            }
        });
    }

    public void setAdViewListener(AdViewListener listener) {
        this.listener = listener;
    }

    public void showAds(final AdSenseSpec spec) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onStartFetchAd();
                }
                placeholder.setBackgroundColor(Color.rgb(51, 102, 204));
                placeholder.setText("AdSense ad: " + spec.getAppName());
                if (listener != null) {
                    listener.onFinishFetchAd();
                }
            }
        });
    }
}

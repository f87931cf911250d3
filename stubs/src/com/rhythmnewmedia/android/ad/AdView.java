package com.rhythmnewmedia.android.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the Rhythm ad SDK's AdView (the ad service can't be had here). Asked for an ad, it
 * shows a plain placeholder ad and reports it received and ready to its listener on the main
 * thread; without an app id set in AdManager it reports that no ad is available.
 */
public class AdView extends TextView {

    private AdManager.AdStatusListener listener;

    private int adType;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick(AdView.this);
                }
            }
        });
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setAdStatusListener(AdManager.AdStatusListener listener) {
        this.listener = listener;
    }

    public void refreshAd() {
        mainHandler.post(new Runnable() {
            public void run() {
                if (listener == null) {
                    return;
                }
                String appId = AdManager.getAppId();
                if (appId == null || appId.length() == 0) {
                    listener.onNoAdAvailable(AdView.this);
                    return;
                }
                setBackgroundColor(Color.rgb(255, 214, 102));
                setText("Ad " + (adType == 4 ? "(launch)" : "") + " " + appId);
                listener.onAdReceived(AdView.this);
                listener.onAdReady(AdView.this);
            }
        });
    }
}

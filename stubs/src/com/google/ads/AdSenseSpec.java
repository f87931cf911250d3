package com.google.ads;

/**
 * Stand-in for the AdSense SDK's ad request (the ad service can't be had here). It keeps the app
 * name that the placeholder ad shows; the other values of a request mean nothing without the
 * service.
 */
public class AdSenseSpec {

    public enum AdType { TEXT_IMAGE }

    public enum AdFormat { FORMAT_320x50 }

    public enum ExpandDirection { TOP }

    private String appName;

    public AdSenseSpec(String clientId) {
    }

    public AdSenseSpec setClientId(String clientId) {
        return this;
    }

    public AdSenseSpec setAdType(AdType adType) {
        return this;
    }

    public AdSenseSpec setChannel(String channel) {
        return this;
    }

    public AdSenseSpec setCompanyName(String companyName) {
        return this;
    }

    public AdSenseSpec setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public AdSenseSpec setAdFormat(AdFormat adFormat) {
        return this;
    }

    public AdSenseSpec setKeywords(String keywords) {
        return this;
    }

    public AdSenseSpec setExpandDirection(ExpandDirection expandDirection) {
        return this;
    }

    public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
        return this;
    }
}

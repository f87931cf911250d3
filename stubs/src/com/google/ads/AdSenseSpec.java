package com.google.ads;

/**
 * Stand-in for the AdSense SDK's ad request (the ad service can't be had here): it only holds the
 * request's values.
 */
public class AdSenseSpec {

    public enum AdType { TEXT_IMAGE }

    public enum AdFormat { FORMAT_320x50 }

    public enum ExpandDirection { TOP }

    private String clientId;
    private String channel;
    private String companyName;
    private String appName;
    private String keywords;
    private AdType adType;
    private AdFormat adFormat;
    private ExpandDirection expandDirection;
    private boolean adTestEnabled;

    public AdSenseSpec(String clientId) {
        this.clientId = clientId;
    }

    public AdSenseSpec setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public AdSenseSpec setAdType(AdType adType) {
        this.adType = adType;
        return this;
    }

    public AdSenseSpec setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public AdSenseSpec setCompanyName(String companyName) {
        this.companyName = companyName;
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
        this.adFormat = adFormat;
        return this;
    }

    public AdSenseSpec setKeywords(String keywords) {
        this.keywords = keywords;
        return this;
    }

    public AdSenseSpec setExpandDirection(ExpandDirection expandDirection) {
        this.expandDirection = expandDirection;
        return this;
    }

    public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
        this.adTestEnabled = adTestEnabled;
        return this;
    }
}

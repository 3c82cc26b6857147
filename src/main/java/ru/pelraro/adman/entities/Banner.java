/*
 * Mutable, serializable bean for one promo item: a type code, text fields, several addresses, an
 * HTML body and a set of flags, all filled through setters and read through getters, with no logic
 * of its own. Every field is a String, int or boolean, so instances serialize with default Java
 * serialization. No serialVersionUID is declared, so the id is computed from the class shape;
 * adding, removing or retyping a field therefore makes earlier serialized forms unreadable.
 */
package ru.pelraro.adman.entities;

import java.io.Serializable;

/**
 * One promo item of a section; serializable so it travels in service intents.
 */
public class Banner implements Serializable {

    /**
     * Zero until setBannerType is called; no range of values is checked anywhere in this class.
     */
    private int bannerType;
    private String title;
    private String url;
    private String imageUrl;
    private String iconUrl;
    private String clickUrl;
    /**
     * Like every boolean flag here, false on a new instance until its setter runs.
     */
    private boolean video;
    private String text;
    private String description;
    private String trackingUrl;
    private String buttonText;
    private String advertiser;
    private String category;
    private String campaignId;
    private String pixelUrl;
    private String extra;
    private String target;
    private String deeplink;
    private String label;
    /**
     * Read by Section.containsPaidBanner, which scans only a section's main banners.
     */
    private boolean paid;
    private boolean skippable;
    /**
     * Read by Section.hasActiveBanner, which checks both the main and the fallback banners.
     */
    private boolean active;
    private boolean muted;
    private boolean nativeAd;
    /**
     * Held as plain text; nothing here escapes or parses it.
     */
    private String html;
    private String source;

    public int getBannerType() {
        return bannerType;
    }

    /**
     * Setters store values unchanged, so nulls and empty strings pass straight through to readers.
     */
    public void setBannerType(int bannerType) {
        this.bannerType = bannerType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * String fields start as null, so readers of url, imageUrl and the other addresses must handle
     * a banner where they were never set.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getPixelUrl() {
        return pixelUrl;
    }

    public void setPixelUrl(String pixelUrl) {
        this.pixelUrl = pixelUrl;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(boolean nativeAd) {
        this.nativeAd = nativeAd;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getSource() {
        return source;
    }

    /**
     * Last accessor pair; a new field follows the same getter and setter style and also becomes
     * part of the serialized form.
     */
    public void setSource(String source) {
        this.source = source;
    }
}

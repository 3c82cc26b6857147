/*
 * Serializable group of banners with display attributes (name, color, icon, title and subtitle)
 * and two banner lists, a main one and a fallback one. It also offers scans over the flags of the
 * banners it holds.
 */
package ru.pelraro.adman.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of banners; fallback banners are the ones listed on the "all apps" screen.
 */
public class Section implements Serializable {

    private String name;
    private boolean enabled;
    private String color;
    private String icon;
    private String title;
    private String subtitle;
    /**
     * Both lists are final and created empty, so the getters never return null; additions only
     * append, which keeps insertion order and allows duplicates.
     */
    private final List<Banner> banners = new ArrayList<>();
    private final List<Banner> fallbackBanners = new ArrayList<>();

    /**
     * Returns true as soon as any main banner of any section is paid; fallback banners are not
     * checked, and an empty list of sections gives false.
     */
    public static boolean containsPaidBanner(List<Section> sections) {
        for (Section section : sections) {
            for (Banner banner : section.getBanners()) {
                if (banner.isPaid()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans the main list first, then the fallback list; a section with no banners, or with none
     * active, gives false.
     */
    public boolean hasActiveBanner() {
        for (Banner banner : banners) {
            if (banner.isActive()) {
                return true;
            }
        }
        for (Banner banner : fallbackBanners) {
            if (banner.isActive()) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change the section.
     */
    public List<Banner> getBanners() {
        return banners;
    }

    public void addBanner(Banner banner) {
        banners.add(banner);
    }

    public List<Banner> getFallbackBanners() {
        return fallbackBanners;
    }

    public void addFallbackBanner(Banner banner) {
        fallbackBanners.add(banner);
    }
}

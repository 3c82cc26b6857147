/*
 * Builds an ordered list of Section objects, each holding its Banner objects, from a JSON object.
 * parseSections picks every key that starts with "showcase", parseSection reads that section's
 * settings, status icons and banners, and parseBanner fills each Banner from fixed keys plus its
 * statistics list. Almost every read uses the throwing get accessors, so one missing or mistyped
 * field raises JSONException and stops the whole parse; only a section without "index" is logged
 * and skipped.
 */
package ru.pelraro.adman.parser;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;

public class SectionParser {
    private static String TAG = "JsonParser";

    /**
     * Raw Comparator that orders the TreeMap keys by section index in ascending order.
     */
    private static class IntegerComparator implements Comparator {
        @Override
        public int compare(Object o, Object o2) {
            return compareIntegers((Integer)o, (Integer)o2);
        }

        public int compareIntegers(Integer i1, Integer i2) {
            return i1 < i2 ? -1 : i1 == i2 ? 0 : 1;
        }
    }

    /**
     * The JSON keys come in no fixed order; the TreeMap orders sections by their "index", so
     * indexes 2, 0, 5 come out as 0, 2, 5. Keys that do not start with "showcase" are ignored.
     */
    public static List<Section> parseSections(JSONObject bannerObj) throws JSONException {
        Iterator<String> iterator = bannerObj.keys();
        SortedMap<Integer, Section> sections = new TreeMap<Integer, Section>(new IntegerComparator());
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith("showcase")) {
                JSONObject sectionObj = bannerObj.getJSONObject(key);
                if (sectionObj.has("index")) {
                    sections.put(sectionObj.getInt("index"), parseSection(sectionObj));
                } else {
                    Log.e(TAG, "Can not find \"index\" in section.");
                }
            }
        }
        return new ArrayList<>(sections.values());
    }

    private static Section parseSection(JSONObject sectionObj) throws JSONException {
        Section section = new Section();
        // Settings keys go to Section setters as the code pairs them, for example "icon" to
        // setColor and "bubble_icon" to setTitle.
        JSONObject settingsObj = sectionObj.getJSONObject("settings");
        section.setName(settingsObj.getString("title"));
        section.setEnabled(settingsObj.getBoolean("hasNotification"));
        section.setColor(settingsObj.getString("icon"));
        section.setIcon(settingsObj.getString("icon_hd"));
        section.setTitle(settingsObj.getString("bubble_icon"));
        section.setSubtitle(settingsObj.getString("bubble_icon_hd"));
        // Status icons are collected first so that each banner below can be matched against them.
        JSONArray iconArray = settingsObj.getJSONArray("icon_status");
        List<StatusIcon> statusIcons = new ArrayList<>();
        for (int i = 0; i < iconArray.length(); ++i) {
            StatusIcon statusIcon = parseStatusIcon(iconArray.getJSONObject(i));
            statusIcons.add(statusIcon);
        }
        JSONArray bannersArray = sectionObj.getJSONArray("banners");
        for (int i = 0; i < bannersArray.length(); ++i) {
            JSONObject bannerObj = bannersArray.getJSONObject(i);
            Banner banner = parseBanner(bannerObj);
            // A banner's URL, taken from its "status" key, is matched against each icon's "value";
            // on a match, icon and icon_hd set the image and icon URLs, and without a match those
            // are left untouched.
            StatusIcon statusIcon = findStatusIcon(statusIcons, banner.getUrl());
            if (statusIcon != null) {
                banner.setImageUrl(statusIcon.icon);
                banner.setIconUrl(statusIcon.iconHd);
            }
            // Only the exact string "true" puts a banner in the fallback list; any other value,
            // including "TRUE", makes it a regular banner.
            String str = bannerObj.getString("subitem");
            if (str.equals("true")) {
                section.addFallbackBanner(banner);
            } else {
                section.addBanner(banner);
            }
        }
        return section;
    }

    /**
     * Linear search that returns the first icon whose value equals the given string, so icons with
     * a repeated value are never reached; a null value matches nothing.
     */
    private static StatusIcon findStatusIcon(List<StatusIcon> statusIcons, String value) {
        for (StatusIcon statusIcon : statusIcons) {
            if (statusIcon.value.equals(value)) return statusIcon;
        }
        return null;
    }

    private static StatusIcon parseStatusIcon(JSONObject object) throws JSONException {
        StatusIcon statusIcon = new StatusIcon();
        statusIcon.value = object.getString("value");
        statusIcon.icon = object.getString("icon");
        statusIcon.iconHd = object.getString("icon_hd");
        return statusIcon;
    }

    /**
     * Each JSON key is passed to the setter beside it as written; for example "timeout" feeds
     * setBannerType and "status" feeds setUrl, which findStatusIcon later matches on. setActive is
     * true only when RequireCategoryHighlight is the exact string "true".
     */
    private static Banner parseBanner(JSONObject bannerObj) throws JSONException {
        Banner banner = new Banner();
        banner.setBannerType(bannerObj.getInt("timeout"));
        banner.setTitle(bannerObj.getString("type"));
        banner.setUrl(bannerObj.getString("status"));
        banner.setClickUrl(bannerObj.getString("statustip"));
        banner.setVideo(bannerObj.getBoolean("hasNotification"));
        banner.setText(bannerObj.getString("labelType"));
        banner.setDescription(bannerObj.getString("bannerID"));
        banner.setTrackingUrl(bannerObj.getString("mrgs_id"));
        banner.setButtonText(bannerObj.getString("title"));
        banner.setAdvertiser(bannerObj.getString("description"));
        banner.setCategory(bannerObj.getString("icon"));
        banner.setCampaignId(bannerObj.getString("icon_hd"));
        banner.setPixelUrl(bannerObj.getString("bubble_id"));
        banner.setExtra(bannerObj.getString("urlscheme"));
        banner.setTarget(bannerObj.getString("bundle_id"));
        banner.setDeeplink(bannerObj.getString("extern_id"));
        banner.setLabel(bannerObj.getString("trackingLink"));
        banner.setPaid(bannerObj.getBoolean("Main"));
        banner.setSkippable(bannerObj.getBoolean("ItemHighlight"));
        banner.setMuted(bannerObj.getBoolean("Banner"));
        banner.setNativeAd(bannerObj.getBoolean("RequireWifi"));
        banner.setCategory(bannerObj.getString("icon"));
        banner.setCampaignId(bannerObj.getString("icon_hd"));
        banner.setPixelUrl(bannerObj.getString("bubble_id"));
        banner.setActive(bannerObj.getString("RequireCategoryHighlight").equals("true"));

        // All statistics are parsed, but only the url of the first "click" entry goes to setHtml
        // and that of the first "playbackStarted" entry to setSource; other types are discarded
        // with the local list.
        JSONArray statisticsArray = bannerObj.getJSONArray("statistics");
        List<Statistic> statistics = new ArrayList<>();
        for (int i = 0; i < statisticsArray.length(); ++i) {
            Statistic statistic = parseStatistic(statisticsArray.getJSONObject(i));
            statistics.add(statistic);
        }
        Statistic click = findStatistic(statistics, "click");
        if (click != null) banner.setHtml(click.url);
        Statistic source = findStatistic(statistics, "playbackStarted");
        if (source != null) banner.setSource(source.url);
        return banner;
    }

    /**
     * Both "url" and "type" are required; if either is missing, JSONException is thrown.
     */
    private static Statistic parseStatistic(JSONObject object) throws JSONException {
        return new Statistic(object.getString("url"), object.getString("type"));
    }

    private static Statistic findStatistic(List<Statistic> statistics, String type) {
        for (Statistic statistic : statistics) {
            if (statistic.type.equals(type)) return statistic;
        }
        return null;
    }

    /**
     * One entry of settings.icon_status: the value matched against a banner's status URL, and the
     * two icon URLs copied onto a matching banner.
     */
    private static class StatusIcon {
        private String value;
        private String icon;
        private String iconHd;
    }

    /**
     * One entry of a banner's statistics array, looked up by its type.
     */
    private static class Statistic {
        private String url;
        private String type;

        public Statistic(String url, String type) {
            this.url = url;
            this.type = type;
        }
    }
}

/*
 * Runs ad work on an IntentService worker thread. Static helpers such as loadSections, showBanner
 * and clickBanner package a request as an intent addressed to this app, and onHandleIntent
 * dispatches it by action. Section loading fetches JSON from the URL a subclass builds, drops
 * empty sections and replaces the stored ones. Show, click and install events are not sent
 * directly: each is queued in the database as a TimedItem holding a URL. sendStatistics later
 * drains that queue, deleting delivered or expired items and saving failed ones again.
 */
package ru.pelraro.adman;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.adman.database.DatabaseHelper;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.adman.entities.TimedItem;
import ru.pelraro.adman.network.BaseRequest;
import ru.pelraro.adman.network.QueryBuilder2;
import ru.pelraro.adman.network.StringRequest;
import ru.pelraro.adman.network.UriRequest;
import ru.pelraro.adman.parser.FormatConverter;
import ru.pelraro.adman.parser.SectionParser;
import ru.pelraro.adman.tracking.TrackerEvent;

/**
 * Работа с рекламным сервисом
 */
public abstract class BaseAdmanService extends IntentService {
    /**
     * Extra key under which a Banner travels through intents; it is read back with getSerializable
     * and cast to Banner.
     */
    public static final String BANNER_KEY = "banner";
    public static final String REFERRER_KEY = "referrer";

    private static final String TAG = BaseAdmanService.class.getSimpleName();

    static private String ACTION_LOAD_SECTIONS = "ru.pelraro.adman.LOAD_SECTIONS_FROM_SERVER";
    static private String ACTION_BANNER_ON_CLICK = "ru.pelraro.adman.BANNER_ON_CLICK";
    static private String ACTION_BANNER_ON_SHOW = "ru.pelraro.adman.BANNER_ON_SHOW";
    static private String ACTION_MAIN_ICON_ON_CLICK = "ru.pelraro.adman.MAIN_ICON_ON_CLICK";
    static private String ACTION_TRACK_INSTALL = "ru.pelraro.adman.TRACK_INSTALL";

    /**
     * Upper bound on the retry count checked in isResendable: an item whose count is 3 or more is
     * no longer sent.
     */
    public static final int MAX_TRIES = 3;

    public BaseAdmanService() {
        super("AdmanService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without an action, still refreshes sections and flushes
        // statistics. An unrecognized action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                Log.d(TAG, "onHandleIntent, intent action = " + action);

                if (action.equals(ACTION_LOAD_SECTIONS)) {
                    refreshSections();
                    sendStatistics();
                } else if (action.equals(ACTION_BANNER_ON_CLICK)) {
                    handleBannerClick((Banner) intent.getExtras().getSerializable(BANNER_KEY));
                    sendStatistics();
                } else if (action.equals(ACTION_BANNER_ON_SHOW)) {
                    trackBannerShow((Banner) intent.getExtras().getSerializable(BANNER_KEY));
                    sendStatistics();
                } else if (action.equals(ACTION_MAIN_ICON_ON_CLICK)) {
                    // Only this branch skips sendStatistics, since it changes stored banners and
                    // queues no statistic.
                    resendPendingBanners();
                } else if (action.equals(ACTION_TRACK_INSTALL)) {
                    sendInstallTracking(intent.getStringExtra(REFERRER_KEY));
                    sendStatistics();
                }
            } else {
                Log.e(TAG, "onHandleIntent, intent action = null");
                refreshSections();
                sendStatistics();
            }
        } else {
            Log.e(TAG, "onHandleIntent, intent = null");
            refreshSections();
            sendStatistics();
        }
    }

    private void refreshSections() {
        boolean needDownloadFromServer = isLoadingRequired();
        Log.d(TAG, "needDownloadFromServer = " + needDownloadFromServer);
        // Both the subclass gate and connectivity must pass; otherwise the stored sections stay as
        // they are.
        if (needDownloadFromServer && isNetworkAvailable()) {
            loadSectionsFromServer(this);
        }
    }

    private void trackBannerShow(Banner banner) {
        if (!TextUtils.isEmpty(banner.getSource())) {
            addStatistic(banner.getSource());
        }
    }

    private void addStatistic(String source) {
        getDatabase().saveStatistic(new TimedItem(source));
    }

    /**
     * Walks every stored item once. Items outside the resend window are deleted without a request,
     * because succeeded starts as true. Failed sends get increment() and are saved again for a
     * later pass. Without a network the queue is left untouched.
     */
    private void sendStatistics() {
        if (isNetworkAvailable()) {
            List<TimedItem> statistics = getDatabase().getStatistics();
            Log.d(TAG, "sendStatisticsOnServer statistics size = " + statistics.size());
            for (TimedItem item : statistics) {
                boolean succeeded = true;
                if (isResendable(item)) {
                    succeeded = sendStatisticToServer(item);
                }
                if (succeeded) {
                    getDatabase().deleteStatistic(item);
                } else {
                    item.increment();
                    getDatabase().saveStatistic(item);
                }
            }
        }
    }

    /**
     * The item's name is the full URL to request. Only HTTP 200 or 204 counts as delivered, so a
     * 302 or 500 keeps the item queued. An IOException is logged and also treated as failure.
     */
    private static boolean sendStatisticToServer(TimedItem timedItem) {
        boolean result;
        try {
            StringRequest request = new StringRequest(timedItem.getName());
            BaseRequest.Response response = request.execute();
            if (isSuccessfulResponse(response)) {
                result = true;
            } else {
                result = false;
            }
        } catch (IOException e) {
            result = false;
            Log.e(TAG, "IOException when sendStatisticsOnServer, try time=" + timedItem.getCount() +
                            ", url = " + timedItem.getName(), e);
        }
        return result;
    }

    private static boolean isSuccessfulResponse(BaseRequest.Response response) {
        return (response.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    response.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT);
    }

    /**
     * An item may be sent while its count is under MAX_TRIES and its age lies in [0, one day). An
     * item stored 25 hours ago has an age of 90,000,000 ms, which is at least DAY_IN_MILLIS
     * (86,400,000), so it is dropped. A timestamp in the future gives a negative age and is
     * dropped too.
     */
    protected boolean isResendable(TimedItem item) {
        long time = System.currentTimeMillis() - item.getTimestamp();
        return (item.getCount() < MAX_TRIES && time >= 0 &&
                        time < DateUtils.DAY_IN_MILLIS);
    }

    private void loadSectionsFromServer(Context context) {
        Log.d(TAG, "loadSectionsFromServer");
        try {
            UriRequest request = new UriRequest(buildSectionsUrl(), context);
            BaseRequest.Response response = request.execute();
            // Any code other than 200 leaves the stored sections and the saved loading time
            // unchanged, so the subclass gate keeps reporting loading as due.
            if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The body must be decoded before getText is read; the text then passes through
                // FormatConverter before JSON parsing.
                response.decodeText();
                List<Section> sections = SectionParser.parseSections(new JSONObject(FormatConverter.convert(response.getText())));
                // Iterating from the end keeps the indices of unchecked sections stable while
                // removing. A section survives if it has at least one banner or one fallback
                // banner.
                for (int i = sections.size() - 1; i >= 0; --i) {
                    if (sections.get(i).getBanners().size() == 0 && sections.get(i).getFallbackBanners().size() == 0) {
                        sections.remove(i);
                    }
                }
                // The loading time is saved only after sections are stored, so an IOException or
                // JSONException above skips both.
                getDatabase().replaceSections(sections);
                saveLoadingTime();
                Log.d(TAG, "loadSectionsFromServer " + sections.size() + " sections loaded");
            }
        } catch (IOException e) {
            Log.e(TAG, "loadSectionsFromServer ", e);
        } catch (JSONException e) {
            Log.e(TAG, "loadSectionsFromServer ", e);
        }

        Log.d(TAG, " finish loadSectionsFromServer");
    }

    private void resendPendingBanners() {
        // Collects only banners flagged paid, from the main banner lists and not the fallback
        // lists, clears the flag, and writes just those back. With none, an empty array is passed.
        List<Section> sections = getDatabase().getSections();

        List<Banner> banners = new ArrayList<Banner>();
        for (Section section : sections) {
            for (Banner banner : section.getBanners()) {
                if (banner.isPaid()) {
                    banner.setPaid(false);
                    banners.add(banner);
                }
            }
        }
        Banner[] bannerArray = new Banner[banners.size()];
        getDatabase().updateBanners(banners.toArray(bannerArray));
    }

    private void handleBannerClick(Banner banner) {
        // The banner rebuilt from the intent extra is marked not skippable and saved. Its html
        // value, when non-empty, is queued as a statistics URL.
        banner.setSkippable(false);
        getDatabase().updateBanners(new Banner[]{banner});

        if (!TextUtils.isEmpty(banner.getHtml())) {
            addStatistic(banner.getHtml());
        }
    }

    private void sendInstallTracking(final String referrer) {
        // A null referrer selects INSTALL, any other value REFFERER. The built URL is only queued;
        // the sendStatistics call that follows in onHandleIntent sends it.
        TrackerEvent trackerEvent = (referrer == null) ? TrackerEvent.INSTALL:TrackerEvent.REFFERER;
        String url = QueryBuilder2.buildTrackingUrl(this, buildEventUrl(), getInstallTrackerAppId(), trackerEvent, referrer);
        addStatistic(url);
    }

    abstract public String getInstallTrackerAppId();

    abstract protected boolean isLoadingRequired();
    abstract protected void saveLoadingTime();
    abstract protected DatabaseHelper getDatabase();
    abstract protected String getSlot();

    /**
     * AdmanService overrides this with a preference-based scheme and host and an email query
     * parameter.
     */
    protected Uri.Builder buildSectionsUrl()
    {
        /**
         * Получение Uri вида https://<хост>/mobile/<слот>
         * */
        return new Uri.Builder().scheme("https").encodedAuthority("banners.example").appendPath("mobile").appendPath(getSlot());
    }

    protected Uri.Builder buildEventUrl()
    {
        /**
         * Событие по умолчанию для трекинга установки приложения.
         * Uri вида https://<хост>/appevent/
         * */
        return new Uri.Builder().scheme("https").encodedAuthority("banners.example").appendPath("appevent").appendPath("");
    }

    public static void clickBanner(Context context, Banner banner) {
        //При нажатии на Баннер пишем на сервис, что был произведен тап и запускаем установку приложения
        Intent intent = new Intent();
        intent.setAction(ACTION_BANNER_ON_CLICK);
        intent.putExtra(BANNER_KEY, banner);
        // setPackage keeps the intent inside this app, so only its own service receives it.
        intent.setPackage(context.getPackageName());
        context.startService(intent);
        // The app is launched right away on the caller's thread, while the click is recorded
        // asynchronously by the service.
        launchBannerApp(context, banner);
    }

    private static void launchBannerApp(Context context, Banner banner) {
        PackageManager pm = context.getPackageManager();
        // Prefers an installed app whose package is the banner target; otherwise it views the
        // label parsed as a URI.
        Intent intent = pm.getLaunchIntentForPackage(banner.getTarget());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getLabel()));
        }
        // Checking for a resolving activity first avoids starting an intent nothing can handle;
        // that case is only logged.
        List<ResolveInfo> intentList = pm.queryIntentActivities(intent, 0);

        if (!intentList.isEmpty()) {
            context.startActivity(intent);
        } else {
            logOpenError(context, banner);
        }
    }

    public static void logOpenError(Context context, Banner banner) {
        Log.e(TAG, "onOpenApplicationError, banner title = " + banner.getButtonText());
    }

    public static void clickMainIcon(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_MAIN_ICON_ON_CLICK);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void showBanner(Context context, Banner banner) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BANNER_ON_SHOW);
        intent.setPackage(context.getPackageName());
        intent.putExtra(BANNER_KEY, banner);
        context.startService(intent);
    }

    public static void loadSections(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOAD_SECTIONS);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void trackInstall(Context context, final String referrer) {
        Intent intent = new Intent();
        intent.setAction(ACTION_TRACK_INSTALL);
        // Without the extra, getStringExtra returns null in onHandleIntent, which selects the
        // INSTALL event.
        if (referrer != null) {
            intent.putExtra(REFERRER_KEY, referrer);
        }
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }
        // A network that is still connecting counts as available; a missing ConnectivityManager or
        // active network counts as offline.
        return netInfo.isConnectedOrConnecting();
    }
}

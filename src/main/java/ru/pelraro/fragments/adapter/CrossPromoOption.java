/*
 * Opens another app for a cross-promotion item, or its store page when that app is not installed.
 * run first resolves the package; if a launch intent exists it adds the current account login and
 * starts the app, otherwise it shows a failure toast. A missing package falls back to the market
 * URI when some activity handles it, or else to a browser chooser on the web store page.
 */
package ru.pelraro.fragments.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.PromoNames.PromoNameSet;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(level = Log.Level.W, tag = "CrossPromoOption")
public class CrossPromoOption implements Runnable {
    private final Context context;
    private final CommonDataManager dataManager;
    private static final Log LOG = Log.forClass(CrossPromoOption.class);
    public PackageManager packageManager;
    public String packageName;
    public PromoNameSet promoListener;
    /**
     * flurryEventNames is stored as promoListener and may be null; the data manager comes from the
     * MailApplication application context, so the context must belong to that application.
     */
    public CrossPromoOption(String packageName, PromoNameSet flurryEventNames, Context context) {
        this.packageName = packageName;
        promoListener = flurryEventNames;
        this.context = context;
        packageManager = context.getPackageManager();
        dataManager = ((MailApplication)context.getApplicationContext()).getDataManager();
    }

    @Override
    public void run() {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // which sends control to the store fallback.
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            Intent launchIntent = packageManager.getLaunchIntentForPackage(info.packageName);
            if (launchIntent == null) {
                Toast.makeText(context, context.getString(R.string.cross_promo_failed_msg, packageName), Toast.LENGTH_SHORT).show();
                return;
            }
            // The receiving app gets the login of the current mailbox profile under the
            // account_login extra.
            launchIntent.putExtra("account_login", dataManager.getMailboxContext().getProfile().getLogin());
            if (promoListener != null) {
                com.flurry.android.g.h(promoListener.getAppName());
            }
            context.startActivity(launchIntent);
        } catch (PackageManager.NameNotFoundException e) {
            Intent clientIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            // A non-empty query result means some activity can open market URIs; otherwise the
            // chooser offers the https store page to browsers.
            boolean preferGoogleMarket = packageManager.queryIntentActivities(clientIntent, 0).size() > 0;
            if (promoListener != null) {
                com.flurry.android.g.h(promoListener.getStoreName());
            }
            if (preferGoogleMarket) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } else {
                context.startActivity(Intent.createChooser(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addCategory(Intent.CATEGORY_BROWSABLE), "Choose"));
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.cross_promo_failed_msg, packageName), Toast.LENGTH_SHORT).show();
        }
    }

}

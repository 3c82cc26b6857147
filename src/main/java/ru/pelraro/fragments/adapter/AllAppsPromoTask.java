/*
 * Runnable that logs an all-apps promo event to Flurry and then opens AllAppsPromoActivity from
 * the stored context. The listener is kept as a public field, but run never reads it.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.fragments.mailbox.PromoNames.PromoNameSet;
import ru.pelraro.ui.AllAppsPromoActivity;
import ru.pelraro.util.Flurry;

public class AllAppsPromoTask implements Runnable {
    public PromoNameSet listener;
    private final Context context;

    public AllAppsPromoTask(PromoNameSet listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void run() {
        // The event is logged before the activity starts.
        Flurry.logAllAppsPromo();
        startAllAppsPromo();
    }

    private void startAllAppsPromo() {
        context.startActivity(new Intent(context, AllAppsPromoActivity.class));
    }
}

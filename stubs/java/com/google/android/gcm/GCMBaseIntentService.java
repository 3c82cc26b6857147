package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Google Cloud Messaging client's intent service: hands each intent the receiver
 * passes on to the subclass by action (message; registration error, unregistration or registration).
 */
public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onMessage(Context context, Intent intent);

    /** Registration error. */
    protected abstract void b(Context context, String errorId);

    /** Registered with the given id. */
    protected abstract void c(Context context, String registrationId);

    /** Unregistered. */
    protected abstract void d(Context context, String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped here, unlike the real service's retry action and wake lock.
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_MESSAGE.equals(action)) {
            onMessage(this, intent);
        } else if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            if (intent.hasExtra("error")) {
                b(this, intent.getStringExtra("error"));
            } else if (intent.hasExtra("unregistered")) {
                d(this, intent.getStringExtra("unregistered"));
            } else {
                c(this, intent.getStringExtra(GCMRegistrar.REGISTRATION_ID));
            }
        }
    }
}

/*
 * A push message with event id 20 that carries a profile id, a time to live and a device id. Its
 * intent targets `SendSettingsService` with the update-cookie action, and the message itself is
 * stored under the `pushMessage` extra.
 */
package ru.pelraro.util.gcm;

import android.content.Context;
import android.content.Intent;

public class BadCookiePush extends PushMessage {

    private static final long serialVersionUID4 = -43243256435235436L;

    public String profileId;
    public Long timeToLive;
    public String deviceId;

    public BadCookiePush() {
        super(20);
    }

    @Override
    public Class getServiceClass() {
        return SendSettingsService.class;
    }

    @Override
    public Intent createIntent(Context context) {
        Intent intent = new Intent(context, getServiceClass());
        // Unlike the base `createIntent`, this version also sets an action, since
        // `SendSettingsService` chooses its work by the intent action.
        intent.putExtra("pushMessage", this).setAction(SendSettingsService.ACTION_UPDATE_COOKIE_RESEND_SETTINGS);
        return intent;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PushBadCookie [");
        sb.append("EventId=").append(eventId);
        sb.append(", ProfileID=").append(profileId);
        sb.append(", TimeToLive=").append(timeToLive);
        sb.append(", DeviceId=").append(deviceId);
        sb.append("]");
        return sb.toString();
    }
}

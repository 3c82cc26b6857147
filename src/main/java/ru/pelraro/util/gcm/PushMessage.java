/*
 * The base for push messages. Each subclass fixes its event id through the constructor, and the
 * login is filled in afterwards. Being `Serializable` lets a message travel as an intent extra and
 * in a sync bundle. `createIntent` builds an explicit intent for `getServiceClass()`, or returns
 * null when that class is null.
 */
package ru.pelraro.util.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessage implements Serializable {

    private static final long serialId = -5187762692702426658L;

    public PushMessage(int eventId) {
        this.eventId = eventId;
    }

    public int eventId;
    public String login;

    public abstract Class getServiceClass();

    public Intent createIntent(Context context) {
        Intent intent = null;
        Class pushClass = getServiceClass();
        // A null service class means the message needs no service, and callers must check for a
        // null intent.
        if(pushClass != null){
            intent = new Intent(context, pushClass);
            intent.putExtra("pushMessage", this);
        }
        return intent;
    }
}

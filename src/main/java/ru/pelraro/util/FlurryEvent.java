package ru.pelraro.util;

import java.io.Serializable;

/**
 * An analytics event built ahead of time (e.g. kept in a dialog's arguments) and sent by track()
 * once its action is done.
 */
public abstract class FlurryEvent implements Serializable {

    /**
     * Subclasses must keep only Serializable fields, since the event may be stored and sent later.
     */
    public abstract void track();
}

/*
 * Base for listeners of ResourceObservable: it holds the content type strings it wants and two
 * callbacks that do nothing unless overridden.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.HashSet;
import java.util.Set;

public abstract class ResourceObserver {

    private final Set<String> mTypes;
    public ResourceObserver(final String... types) {
        mTypes = new HashSet<String>();
        for (String type : types) {
            mTypes.add(type);
        }
    }

    public Set<String> getObserverTypes() {
        return mTypes;
    }

    public void onChanged() {}

    public void onInvalidated() {}
}

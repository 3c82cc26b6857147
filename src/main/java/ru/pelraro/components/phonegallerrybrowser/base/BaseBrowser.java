/*
 * Gallery activity base that keeps the set of picked media objects and answers the
 * MediaObjectFilter calls its screens make on it. The set is written to the saved state as a
 * Serializable and read back in onCreate, so a rotated or recreated activity keeps its picks;
 * subclasses supply onFolderSelected.
 */
package ru.pelraro.components.phonegallerrybrowser.base;

import android.os.Bundle;

import java.util.HashSet;

import org.holoeverywhere.app.Activity;

/**
 * Gallery host: opens folders and keeps the selected items, which survive recreation.
 */
public abstract class BaseBrowser<F, M extends MediaObjectBaseInfo> extends Activity
        implements FolderSelectionListener<F>, MediaObjectFilter<M> {

    private static final String STATE_SELECTED = "selected_items";

    protected HashSet<M> selectedItems = new HashSet<M>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both checks matter: a first launch has no bundle, and a bundle without the key leaves
        // the fresh empty set in place.
        if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_SELECTED) != null) {
            selectedItems = (HashSet<M>) savedInstanceState.getSerializable(STATE_SELECTED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_SELECTED, selectedItems);
    }

    @Override
    public boolean isSelected(M item) {
        return selectedItems.contains(item);
    }

    @Override
    public void setSelected(M item, boolean selected) {
        if (selected) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
    }

    @Override
    public void clear() {
        selectedItems.clear();
    }
}

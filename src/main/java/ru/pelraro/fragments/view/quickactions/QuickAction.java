/*
 * Describes a row's action buttons: how many there are, how each binds, and their list callback.
 */
package ru.pelraro.fragments.view.quickactions;

import android.view.View;

public interface QuickAction {
    int getActionCount();
    void bindAction(View view, int position);
    QAListView.ViewRecycler getListCallback();
}

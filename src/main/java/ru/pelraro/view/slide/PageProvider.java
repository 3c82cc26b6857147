/*
 * Lets observers subscribe to page data changes and supplies a type and an icon for each page
 * position.
 */
package ru.pelraro.view.slide;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;

public interface PageProvider {
    
    public void registerObserver(DataSetObserver observer);

    public void unregisterObserver(DataSetObserver observer);

    public int getPageType(int position);
    
    public Drawable getPageIcon(int position);
}

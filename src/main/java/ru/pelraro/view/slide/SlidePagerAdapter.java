/*
 * Fragment pager adapter base that keeps its own observer list for the PageProvider contract and
 * gives default page types and icons, leaving page creation to subclasses.
 */
package ru.pelraro.view.slide;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class SlidePagerAdapter extends FragmentStatePagerAdapter implements PageProvider {

    private final DataSetObservable observable;
    
    public SlidePagerAdapter(FragmentManager fm) {
        super(fm);
        observable = new DataSetObservable();
    }

    @Override
    public void registerObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }
    
    @Override
    public void unregisterObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    @Override
    public int getPageType(int position) {
        // Every position reports type 0 unless a subclass overrides this.
        return 0;
    }
    
    /**
     * Change notices go to the observers registered through registerObserver.
     */
    @Override
    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }
    
    @Override
    public Drawable getPageIcon(int position) {
        return null;
    }
}

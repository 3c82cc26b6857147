package ru.pelraro.mediabrowser;

import ru.pelraro.components.phonegallerrybrowser.GalleryBrowserActivity;
import ru.pelraro.components.phonegallerrybrowser.cache.BitmapCache;

/**
 * The app's gallery picker; its folder and media pages share one thumbnail cache.
 */
public class MediaBrowserActivity extends GalleryBrowserActivity {

    private BitmapCache thumbnailCache;

    @Override
    protected BitmapCache createGridAdapter() {
        // Created on the first call and returned on every later one, so all pages share one cache.
        if (thumbnailCache == null) {
            // An eighth of the heap limit in bytes. For example, a 64 MB limit gives 8388608.
            thumbnailCache = new BitmapCache((int) (Runtime.getRuntime().maxMemory() / 8));
        }
        return thumbnailCache;
    }
}

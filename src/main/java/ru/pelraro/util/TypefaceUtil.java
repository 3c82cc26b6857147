/*
 * Loads fonts from app assets and keeps one Typeface per asset path in a static cache, so repeated
 * requests share one object.
 */
package ru.pelraro.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.W, tag = "TypeFaceUtil")
public class TypefaceUtil
{
    private static final Log log = Log.forClass(TypefaceUtil.class);
    
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();
    
    /**
     * The check and insert run under the cache's lock, so concurrent callers create at most one
     * Typeface per path. A failed load returns null and caches nothing, so the next call tries
     * again.
     */
    private static Typeface loadTypeface(Context context, String assetPath)
    {
        synchronized (typefaceCache)
        {
            if (!typefaceCache.containsKey(assetPath))
            {
                try
                {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), assetPath);
                    typefaceCache.put(assetPath, t);
                }
                catch (Exception e)
                {
                    return null;
                }
            }
            return typefaceCache.get(assetPath);
        }
    }
    
    public static Typeface getTypeface(Context context, String assetPath)
    {
        return loadTypeface(context, assetPath);
    }
}

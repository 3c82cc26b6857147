/*
 * Maps text one char at a time through a lookup table. The table is built once, in the private
 * constructor of a lazily created single instance, from three parallel strings split with
 * TextUtils.split. Keys come from the extra and latin pieces, and each value is the cyrillic piece
 * at the same index.
 */
package ru.pelraro.util;

import android.text.TextUtils;

import java.util.Hashtable;

public class Transliterator
{
    final String cyrillic = "";
    final String latin = "";
    final String extra = "";
    
    private final Hashtable<String, String> charMap = new Hashtable<String, String>();
    
    private static Transliterator instance = null;
    
    private Transliterator()
    {
        String[] extras = TextUtils.split(extra, "");
        String[] latins = TextUtils.split(latin, "");
        String[] cyrillics = TextUtils.split(cyrillic, "");
        for (int i = 0; i < latins.length; ++i)
        {
            charMap.put(extras[i], cyrillics[i]);
        }
        for (int i = 0; i < extras.length; ++i)
            charMap.put(latins[i], cyrillics[i]);
            
    }
    
    public static Transliterator getInstance()
    {
        if (instance == null)
        {
            instance = new Transliterator();
        }
        return instance;
    }
    
    /**
     * Chars with no entry in charMap are dropped, not copied, so the output holds only mapped
     * values.
     */
    public String transliterate(String in)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < in.length(); ++i)
        {
            String sym = in.substring(i, i + 1);
            String translated = charMap.get(sym);
            if (translated != null)
            {
                out.append(translated);
            }
        }
        return out.toString();
    }
}

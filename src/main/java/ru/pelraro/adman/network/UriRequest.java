/*
 * Adds the device query parameters once, in the constructor, so every later execute reuses that
 * URL and the device snapshot taken at that moment.
 */
package ru.pelraro.adman.network;

import android.content.Context;
import android.net.Uri;

public class UriRequest extends BaseRequest {
    private final String url2;

    public UriRequest(Uri.Builder uriBuilder, Context context) {
        url2 = QueryBuilder2.appendParams(uriBuilder, context);
    }

    @Override
    protected String buildUrl() {
        return url2;
    }
}

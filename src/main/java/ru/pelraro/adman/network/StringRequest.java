/*
 * Fetches a fixed URL string, and buildUrl returns it unchanged on every execute.
 */
package ru.pelraro.adman.network;

public class StringRequest extends BaseRequest {
    private final String url3;

    public StringRequest(String url) {
        url3 = url;
    }

    @Override
    protected String buildUrl() {
        return url3;
    }
}

/*
 * Downloads a captcha image by numeric id from the captcha server. It keeps the session cookie the
 * server sets and decodes the reply bytes into a Bitmap. Callers read getBitmap and getCookie once
 * the request has run.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.Uri.Builder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import com.my.mail.R;
import ru.pelraro.auth.request.HttpResponse2;
import ru.pelraro.auth.request.SingleRequest;
import ru.pelraro.UriParamsProvider;
import ru.pelraro.PreferenceUriBuilder;

public class GetCaptchaRequest extends SingleRequest {

    public static final String SET_COOKIE = "Set-Cookie";

    private Bitmap mBitmap;
    private String mCookie;
    private int mCapchaId;

    public GetCaptchaRequest(final Context context, int id) {
        super(new PreferenceUriBuilder(context, "captcha", R.string.captcha_scheme, R.string.captcha_host));
        mCapchaId = id;
    }

    @Override
    protected Uri createUrl(final UriParamsProvider uriParamsProvider) {

        Uri uri;
        Builder uriBuilder = uriParamsProvider.getUriBuilder();
        // Example: id 42 gives the base URI followed by c/42.
        uriBuilder.appendPath("c").appendPath(String.valueOf(mCapchaId));
        uri = uriBuilder.build();
        return uri;
    }

    @Override
    protected void processResponse(HttpResponse2 resp) {
        final HttpURLConnection connection = getConnection();
        final String fullCookie = connection.getHeaderField(SET_COOKIE);
        // Keeps only the name=value part before the first ";", which is the form sent back in the
        // Cookie header. If there is no Set-Cookie header, fullCookie is null and mCookie stays null.
        mCookie = fullCookie != null ? fullCookie.split(";")[0] : null;

        // BitmapFactory returns null when the bytes are not a decodable image, so getBitmap can
        // return null.
        InputStream inputStream = new ByteArrayInputStream(resp.getBody());
        mBitmap = BitmapFactory.decodeStream(inputStream);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getCapchaId() {
        return mCapchaId;
    }

    /**
     * Affects only URLs built after this call.
     */
    public void setCapchaId(int capchaId) {
        this.mCapchaId = capchaId;
    }

    public String getCookie() {
        return mCookie;
    }

    /**
     * Replaces the cookie taken from Set-Cookie.
     */
    public void setCookie(String cookie) {
        this.mCookie = cookie;
    }

    @Override
    protected String getLogTag() {
        return null;
    }

}

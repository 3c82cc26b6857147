/*
 * Fetches a captcha image from the host's c/4 path. It decodes the body into a Bitmap and takes
 * the mrcu cookie from the same reply; getters expose both once executeRequest has run.
 */
package ru.pelraro.auth.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

import ru.pelraro.UriParamsProvider;

public class CaptchaRequest extends SingleRequest {

    private Bitmap captcha;
    private String mrcuCookie;

    public CaptchaRequest(UriParamsProvider hostProvider) {
        super(hostProvider);
    }

    @Override
    protected Uri createUrl(UriParamsProvider hostProvider) {
        Uri.Builder builder = hostProvider.getUriBuilder();
        // The size is appended as one more path segment after whatever path getUriBuilder()
        // supplies, before the provider's fillUri parameters are added.
        int captchaSize = 4;
        builder.appendPath("c").appendPath(String.valueOf(captchaSize));
        return builder.build();
    }

    @Override
    protected void processResponse(HttpResponse2 response) {
        try {
            HttpURLConnection connection = getConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                setStatus(ResponseStatus.OK);
                // decodeByteArray returns null when the bytes are not a decodable image, so
                // getCaptcha() can be null even when the status is OK.
                captcha = BitmapFactory.decodeByteArray(response.getBody(), 0, response.getBody().length);
                mrcuCookie = extractCookie(getConnection(), "mrcu");
            } else {
                setStatus(ResponseStatus.ERROR);
            }
        } catch (IOException e) {
            // An IOException while reading the response code ends as ERROR here, not IO_ERROR.
            setStatus(ResponseStatus.ERROR);
        }
    }


    public Bitmap getCaptcha() {
        return captcha;
    }

    public String getMrcuCookie() {
        return mrcuCookie;
    }

    @Override
    protected String getLogTag() {
        return "GetCaptchaRequest";
    }
}

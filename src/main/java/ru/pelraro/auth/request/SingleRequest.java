/*
 * Runs one HTTP exchange per instance and hands the reply to a subclass. executeRequest builds the
 * URL from createUrl plus getPlatformSpecificParams, opens the connection and lets
 * prepareConnection add timeouts and headers. It then reads the whole body into an HttpResponse2
 * and calls processResponse while the connection is still open, and finally closes the stream and
 * disconnects. Subclasses supply the URL, the reply parsing and the log tag, and may read headers
 * such as cookies from getConnection() inside processResponse.
 */
package ru.pelraro.auth.request;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.UriParamsProvider;

public abstract class SingleRequest extends Request {
    public static final String PARAM_HEADER_USER_AGENT = "User-Agent";
    /**
     * Both values are milliseconds, 20 s to connect and 30 s between reads, applied in
     * prepareConnection.
     */
    private static final int PARAM_CONNECT_TIMEOUT = 20000;
    private static final int PARAM_READ_TIMEOUT = 30000;
    private final UriParamsProvider mHostProvider;
    /**
     * Null until executeRequest opens it, then left pointing at the connection after it is
     * disconnected.
     */
    private HttpURLConnection mConnection;


    protected SingleRequest(UriParamsProvider hostProvider) {
        mHostProvider = hostProvider;
    }

    public HttpURLConnection getConnection() {
        return mConnection;
    }

    protected abstract Uri createUrl(UriParamsProvider hostProvider);

    @Override
    public void executeRequest() {
        // Status must still be NEW. Once any status has been set, a second call throws, so each
        // exchange needs a new instance.
        if (getStatus() != ResponseStatus.NEW) {
            throw new IllegalStateException("Request '" + this + "' cannot be executed twice. Current" +
                    " status is " + getStatus());
        }
        InputStream is = null;
        try {
            String urlString = createUrlWithPlatformSpecificParams();
            URL url = new URL(urlString);
            Log.i("SingleRequest", "executeRequest() - " + url.getHost() + url.getPath());
            mConnection = (HttpURLConnection) url.openConnection();
            prepareConnection(mConnection);
            mConnection.connect();
            final int statusCode = mConnection.getResponseCode();
            Log.i("SingleRequest", "statusCode = " + statusCode);
            // There are three outcomes. A 200 reads the normal body. Other codes below 400, e.g.
            // 204 or 302, end as ERROR without calling processResponse. Codes of 400 and above
            // read the error stream and set ERROR first, but still call processResponse when there
            // is a body, so a subclass may overwrite that ERROR.
            if (statusCode == 200) {
                is = mConnection.getInputStream();
            } else if(statusCode < 400){
                setStatus(ResponseStatus.ERROR);
                return;
            } else {
                is = mConnection.getErrorStream();
                setStatus(ResponseStatus.ERROR);
                if (is == null) {
                    return;
                }
            }
            // The whole body is buffered in memory before the subclass parses it.
            byte[] body = readByParts(is);
            HttpResponse2 response = new HttpResponse2(statusCode, body);
            processResponse(response);
        } catch (MalformedURLException e) {
            Log.e(getLogTag(), "MalformedURLException", e);
            setStatus(ResponseStatus.ERROR);
        } catch (IOException e) {
            // Connect and read failures, including timeouts from the values above, end as
            // IO_ERROR.
            setStatus(ResponseStatus.IO_ERROR);
            Log.e(getLogTag(), "IOException", e);
        } finally {
            // The stream and connection are released on every path, including the early returns
            // above.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(getLogTag(), "Error while closing response stream", e);
                }
            }
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    private void readAllDataFromStream(InputStream is) {
        try {
            byte[] read = new byte[4096];
            int readBytes;
            do {
                readBytes = is.read(read);
            } while (readBytes > 0);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(getLogTag(), "Error while closing response stream", e);
                }
            }
        }
    }

    protected boolean isTextResponse(){
        return true;
    }

    protected String createUrlWithPlatformSpecificParams() {
        // createUrl gives the subclass's base address; buildUpon lets getPlatformSpecificParams
        // append to it without the subclass rebuilding it.
        Uri baseUri = createUrl(mHostProvider);
        final Uri.Builder uriBuilder = baseUri.buildUpon();
        getPlatformSpecificParams(uriBuilder);
        return uriBuilder.build().toString();
    }

    /**
     * By default adds the provider's fillUri parameters; subclasses override this with an empty
     * body to send their URL untouched.
     */
    protected void getPlatformSpecificParams(Uri.Builder builder) {
        mHostProvider.fillUri(builder);
        Log.v(getLogTag(), String.valueOf(builder.build().getPath()));
    }

    protected abstract void processResponse(HttpResponse2 response);

    /**
     * Header map lookups here are case-sensitive, so only the exact keys Set-cookie and set-cookie
     * are tried, in that order. The first cookie string that matches is returned, or null if none
     * does.
     */
    protected String extractCookie(HttpURLConnection connection, String cookieName) {
        List<String> cookies = null;
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers.containsKey("Set-cookie")) {
            cookies = connection.getHeaderFields().get("Set-cookie");
        } else if (headers.containsKey("set-cookie")) {
            cookies = connection.getHeaderFields().get("set-cookie");
        } else {
            Log.w(getLogTag(), "neighter Set-cookie or set-cookie headers exist in connection");
        }
        if (cookies != null) {
            for (String cookie : cookies) {
                // Captures the cookie value up to the first ';'
                final Pattern p = Pattern.compile(cookieName + "\\s*=\\s*(.*?);.*?");
                final Matcher m = p.matcher(cookie);
                Log.v(getLogTag(), String.format("extract cookie %s", cookieName));
                // matches() needs the whole header string to fit, so it must start with the name
                // and a ';' must follow the value: "Mpop=abc; Path=/" yields "abc", while a bare
                // "Mpop=abc" yields no match.
                if (m.matches()) {
                    String extractedCookie = m.group(1);
                    Log.d(getLogTag(), String.format("extracted cookie %s", cookieName));
                    return extractedCookie;
                }
            }
        }
        return null;
    }

    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        // Turns input on and leaves output at its default, so the request goes out as GET unless a
        // subclass changes that.
        connection.setDoInput(true);
        connection.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
        connection.setReadTimeout(PARAM_READ_TIMEOUT);
    }

    /**
     * Reads up to 4048 bytes per call until read returns -1. A 0-byte read just loops again, and
     * an empty stream yields an empty array; the DataOutputStream only forwards to the buffer.
     */
    private byte[] readByParts(InputStream is) throws IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buffer);
        byte[] read = new byte[4048];
        int readBytes;

        do {
            readBytes = is.read(read, 0, read.length);

            if (readBytes > 0) {
                dataOut.write(read, 0, readBytes);
            }
        } while (readBytes != -1);
        return buffer.toByteArray();
    }

    /**
     * Exposes the provider to subclasses; BaseOAuthRequest takes its User-Agent value from it.
     */
    public UriParamsProvider getmHostProvider() {
        return mHostProvider;
    }
}

/*
 * Fetches a URL that a subclass supplies through buildUrl and packs the outcome into a Response.
 * execute builds the URL, opens and configures the connection, and reads the body only on status
 * 200, unwrapping gzip when the server declares it. The finally block closes the stream and
 * disconnects whether or not the fetch succeeded. Each execute call overwrites the url and
 * connection fields, and openInputStream reads connection, so it only works inside execute after
 * the connection has been made.
 */
package ru.pelraro.adman.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public abstract class BaseRequest {
    private static final String LOG_TAG = "AdmanBaseRequest";
	
	private static final int CONNECT_TIMEOUT_MS = 20000;
	private static final int READ_TIMEOUT_MS = 30000;
	/**
	 * Status stored in a Response when buildUrl returns a URL that cannot be parsed; it is
	 * negative, so it cannot clash with an HTTP status.
	 */
	private static final int MALFORMED_URL_CODE = -2;

	public static final String USER_AGENT_HEADER = "User-Agent";
    public static final String ANDROID_USER_AGENT = "Android/Adman";

    private String url;
    private HttpURLConnection connection;

    /**
     * Outcome of execute: the HTTP status or MALFORMED_URL_CODE, the raw body, and the caught
     * exception; text stays null until decodeText runs.
     */
    public static final class Response {
        private int responseCode;
        private byte[] body;
        private String text;
        private Exception exception;

        public Response(int responseCode, byte[] body, Exception exception) {
            this.responseCode = responseCode;
            this.body = body;
            this.exception = exception;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public byte[] getBody() {
            return body;
        }

        public void setBody(byte[] body) {
            this.body = body;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        /**
         * Decodes with the platform default charset and then empties body, so getBody returns an
         * empty array afterwards; a null body, as in the malformed-URL case, yields empty text.
         */
        public void decodeText() {
            if (body == null) {
                text = new String();
            } else {
                text = new String(body);
                body = new byte[0];
            }
        }

        public String getText() {
            return text;
        }
    }

    protected abstract String buildUrl();
	
	public Response execute() throws IOException {
	    Response response;
        InputStream inputStream = null;
        try {
            url = buildUrl();
            Log.d(LOG_TAG, "BaseRequest url=" + url);
            URL aUrl = new URL(url);
            connection = (HttpURLConnection) aUrl.openConnection();
            configure(connection);
            connection.connect();

            int responseCode = connection.getResponseCode();
            byte[] body;
            // Any other status, such as 404, gets an empty but non-null body, and the stream is
            // never opened.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = openInputStream();
                body = readBody(inputStream);
            } else {
                body = new byte[0];
            }
            response = new Response(responseCode, body, null);

        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "MalformedURLException", e);
            response = new Response(MALFORMED_URL_CODE, null, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) { }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
	}

    /**
     * An EOFException is logged and makes the whole body empty instead of failing execute.
     */
    protected byte[] readBody(InputStream inputStream) throws IOException {
        byte[] body = new byte[0];
        try {
            body = readFully(inputStream);
        } catch (EOFException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * Loops until read returns -1, so a 10000-byte body arrives in chunks of at most 4048 bytes,
     * for example 4048, 4048 and 1904.
     */
    private byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        int count = 0;
        byte[] data = new byte[4048];
        while (count != -1) {
            count = inputStream.read(data, 0, data.length);
            if (count > 0) {
                dos.write(data, 0, count);
            }
        }
        return out.toByteArray();
    }

    private InputStream openInputStream() throws IOException {
        return "gzip".equalsIgnoreCase(connection.getContentEncoding()) ?
                new GZIPInputStream(connection.getInputStream()) :
                connection.getInputStream();
    }

    /**
     * Sets a 20 s connect timeout and a 30 s read timeout; an override that does not call super
     * loses both of them and the User-Agent header.
     */
    protected void configure(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.addRequestProperty(USER_AGENT_HEADER, ANDROID_USER_AGENT);
        connection.setDoInput(true);
    }
}

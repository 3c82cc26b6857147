/*
 * Base for requests that POST a form body. prepareConnection first lets SingleRequest configure
 * the connection, then switches it to output mode and POST, and writes whatever createBody
 * returns. Subclasses supply only createBody.
 */
package ru.pelraro.auth.request;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.apache.http.entity.StringEntity;

import ru.pelraro.UriParamsProvider;

public abstract class FormPostRequest extends SingleRequest {

    protected FormPostRequest(UriParamsProvider uriParamsProvider) {
        super(uriParamsProvider);
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);

        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            writeRequestBody(connection);
        } catch (ProtocolException e) {
            Log.e(getLogTag(), "ProtocolException", e);
        }
    }

    protected void writeRequestBody(HttpURLConnection connection) throws IOException {
        try {
            StringEntity requestEntity = createBody();
            // A null body writes nothing and never opens the output stream.
            if (requestEntity != null) {
                OutputStream out = null;
                try {
                    out = connection.getOutputStream();
                    requestEntity.writeTo(out);
                } finally {
                    // Flush and close run even when writeTo throws. An IOException from them is
                    // logged and not rethrown, while one from writeTo still propagates to the
                    // caller.
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            Log.e(getLogTag(), "IOException while writing request body", e);
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // A failure to encode the body marks the request ERROR instead of throwing.
            setStatus(ResponseStatus.ERROR);
            Log.e(getLogTag(), "UnsupportedEncodingException", e);
        }
    }

    protected abstract StringEntity createBody() throws UnsupportedEncodingException;

}

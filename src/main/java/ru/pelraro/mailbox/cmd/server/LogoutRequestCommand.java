/*
 * Sends a request to cgi-bin/logout, authorized only by a Cookie header carrying the given cookie.
 * It maps HTTP 200 to OK and every other status to ERROR. The body is never read and handleResult
 * does nothing. The raw Response is kept so that subclasses can inspect it through
 * handleBadSession after execution.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "LogoutRequestCommand")
public class LogoutRequestCommand extends GzipServerCommand
{
    /**
     * Set by runRequest; it stays null when no response reaches that method.
     */
    private Response result;
    /**
     * Sent verbatim; subclasses reuse it when updating or deleting the local session.
     */
    protected final String cookie;
    
    public LogoutRequestCommand(Context context, MailboxContext mailContext, String cookie)
    {
        super(context, mailContext);
        this.cookie = cookie;
    }

    @Override
    protected void authorizeUri(Uri.Builder builder)
    {
        // The cookie alone authorizes the logout, which runs with no mailbox context.
    }

    @Override
    protected void authorizeConnection(URLConnection connection)
    {
        connection.setRequestProperty("Cookie", cookie);
    }
    
    /**
     * Returns an empty array without reading the stream, since only the status code decides the
     * result.
     */
    @Override
    protected byte[] readBody(InputStream stream) throws IOException
    {
        return new byte[0];
    }
    
    @Override
    protected void handleResult(Response response)
    {
    }

    @Override
    protected void runRequest(Response response)
    {
        result = response;
        switch (response.getStatusCode())
        {
            case 200:
                setStatus(ServerRequest.Status.OK);
                break;
            default:
                setStatus(ServerRequest.Status.ERROR);
        }
    }
    
    @Override
    protected Uri buildUri(Uri.Builder builder)
    {
        return builder.appendPath("cgi-bin").appendPath("logout").build();
    }
    
    @Override
    protected void configureConnection(HttpURLConnection connection) throws BadSessionException
    {
        // Base settings are applied first, so the five-second connect and ten-second read timeouts
        // below override any that it sets.
        super.configureConnection(connection);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
    }

    /**
     * Returns the last response, or null before runRequest has run.
     */
    public Response handleBadSession()
    {
        return result;
    }

}

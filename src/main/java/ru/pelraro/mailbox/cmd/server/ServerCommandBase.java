/*
 * Runs one authenticated HTTP request to the mail API and turns the outcome into a command status.
 * onExecute calls executeWithRetries, which calls fetchResponse. Each attempt builds a fresh
 * Authorizer from the Authorization annotation, builds the URL from the subclass's buildUri plus
 * auth and analytics parameters, then configures the connection and reads the body. A non-null
 * Response goes to runRequest, where the annotation's AuthStrategy wraps a ResponseHandler into a
 * stage that sets status and calls handleResult. Authorizers, handlers and FormSignature are inner
 * classes that read and set the enclosing command's state, such as authToken.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.flurry.android.FlurryAgent;

import ru.pelraro.Log;
import ru.pelraro.OAuthClient;
import ru.pelraro.auth.AccountTokensSaver;
import ru.pelraro.auth.CookieHelper;
import ru.pelraro.auth.OauthParamsFactory;
import ru.pelraro.auth.SessionTokensParser;
import ru.pelraro.mailapp.AppConstants;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.StatusCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

@Log.LogConfig(level = Log.Level.D, tag = "ServerCommandBase")
@Authorization(api = Authorization.Api.LEGACY)
public abstract class ServerCommandBase extends StatusCommand {
    public static final String API_NAME = "mail_api";
    /**
     * Pseudo status code stored in a Response when all retries end in IOException; handleErrorCode
     * maps it to ERROR_CONNECTION_TIMEOUT.
     */
    private static final int TIMEOUT_CODE = -1;
    private static final String REFERER_HEADER = "Referer";
    /**
     * Counts retries after the first try, so at most three fetches happen in total.
     */
    private static final int MAX_RETRIES = 2;
    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Pseudo status code for a URL that cannot be parsed; handleErrorCode maps it to the generic
     * ERROR status.
     */
    private static final int MALFORMED_URL_CODE = -2;
    public static final String USER_AGENT_HEADER = "User-Agent";
    private static final Log LOG = Log.forClass(ServerCommandBase.class);
    protected final Context context;
    private final AccountManager accountManager;
    private final MailboxContext mailboxContext;
    private final ServerUrlBuilder prefs;
    /**
     * Holds the connection of the latest attempt; it is already disconnected by the time
     * fetchResponse returns.
     */
    private HttpURLConnection connection;
    private String authToken;
    private String requestUrl;
    /**
     * Rebuilt at the start of every fetch, because buildUrl and configureConnection both call into
     * it.
     */
    private  Authorization.Authorizer authorizer;

    public ServerCommandBase(Context context, MailboxContext mailboxContext) {
        this(context, mailboxContext, new ServerUrlBuilder(context, API_NAME));
    }

    public ServerCommandBase(final Context context, final MailboxContext mailboxContext, ServerUrlBuilder prefs) {
        this.context = context;
        this.accountManager = AccountManager.get(context);
        this.mailboxContext = mailboxContext;
        this.prefs = prefs;
    }

    @Override
    protected void onExecute() {
        Response response = executeWithRetries();
        // A null response means the fetch ended in NO_AUTH or BAD_SESSION, and that status is
        // already set, so no handler runs.
        if (isCancelled() || response == null) {
            return;
        }

        runRequest(response);
    }

    protected ResponseHandler createResponseHandler() {
        return null;
    }

    protected void runRequest(Response response) {
        Authorization.AuthStrategy authStrategy = resolveAuthorization();
        ResponseHandler responseHandler = createResponseHandler();
        ServerCommandStage requestStage;
        // If the subclass supplies no handler, the strategy's session command is used instead, so
        // a stage always has a handler.
        requestStage = createProcessor(
                    response, authStrategy,
                    responseHandler == null ? authStrategy.createSessionCommand(this) : responseHandler);

        requestStage.run();
    }

    ServerCommandStage createProcessor(Response response, Authorization.AuthStrategy authStrategy, ResponseHandler responseHandler) {
        return authStrategy.createHandler(response, responseHandler);
    }

    protected Authorization.AuthStrategy resolveAuthorization() {
        return getAuthorizationAnnotation().api().getStrategy();
    }

    private void handleBadSession() {
        setStatus(ServerRequest.Status.BAD_SESSION);
    }

    /**
     * Every code other than TIMEOUT_CODE becomes ERROR, including MALFORMED_URL_CODE and HTTP
     * errors.
     */
    protected void handleErrorCode(int statusCode) {
        if (statusCode == TIMEOUT_CODE) {
            setStatus(ServerRequest.Status.ERROR_CONNECTION_TIMEOUT);
        } else {
            setStatus(ServerRequest.Status.ERROR);
        }
    }

    /**
     * Does nothing when there is no mailbox context or profile. Otherwise it hands the reply text
     * to SessionTokensParser, which saves tokens to the account for that login.
     */
    private void refreshSession(Response response) {
        final MailboxProfile profile = mailboxContext != null ? mailboxContext.getProfile() : null;
        if (profile != null) {
            SessionTokensParser parser = new SessionTokensParser(new AccountTokensSaver(accountManager, new Account(profile.getLogin(), "com.my.mail")));
            parser.parseForm(response.getText());
        }
    }

    private Response executeWithRetries() {
        Response response = null;
        int attempt = 0;
        // Example: the first two IOExceptions raise attempt to 1 and 2 and continue. The third
        // makes attempt 3, which is more than 2, so a TIMEOUT_CODE response is returned. A cancel
        // stops the retries at once.
        do {
            try {
                response = fetchResponse();
            } catch (IOException e) {
                attempt++;
                if (isCancelled() || (attempt > MAX_RETRIES)) {
                    final IOException connectionTimeoutException = new IOException("Connection time out 2 times :(");
                    response = new Response(TIMEOUT_CODE, null, connectionTimeoutException);
                } else {
                    continue;
                }
            } catch (BadSignTokenException e) {
                setStatus(ServerRequest.Status.NO_AUTH);
            } catch (BadSessionException e) {
                handleBadSession();
            }
            break;
        } while (true);
        return response;
    }

    private Response fetchResponse() throws IOException, BadSessionException {
        InputStream is = null;
        Response response = null;
        try {
            // The authorizer must exist before buildUrl and configureConnection run, because both
            // delegate to it.
            authorizer = getAuthorizationAnnotation().api().getStrategy().createAuthorizer(this);
            requestUrl = buildUrl();
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            configureConnection(connection);
            connection.connect();
            int code = connection.getResponseCode();
            // Only a 200 reply has its body read. Other codes get an empty body, so handlers see
            // the code but no text.
            if (code == HttpURLConnection.HTTP_OK) {
                is = openResponseStream();
                response = new Response(code, readBody(is), null);
            } else {
                response = new Response(code, new byte[0], null);
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is an IOException, and catching it here keeps it out of the
            // retry loop, because a bad URL would fail again.
            response = new Response(MALFORMED_URL_CODE, null, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    protected boolean shouldHandleResult() {
        return true;
    }

    protected boolean shouldAddAuthParams() {
        return true;
    }

    /**
     * Subclasses supply the path and query through buildUri. When shouldAddAuthParams is true, the
     * authorizer and analytics parameters are appended after them. Example: for
     * FolderLogoutCommand the result is cgi-bin/folderlogin?ajax=1&logout_all_folders=1 followed
     * by the auth parameters.
     */
    public final String buildUrl() throws BadSessionException {
        Uri uri = buildUri(prefs.getUriBuilder());
        if (shouldAddAuthParams()) {
            Uri.Builder uriBuilder = uri.buildUpon();
            authorizeUri(uriBuilder);
            prefs.addAnalyticsParams(uriBuilder);
            uri = uriBuilder.build();
        }

        return uri.toString();
    }

    Authorization getAuthorizationAnnotation() {
        // Reads the Authorization annotation on the runtime class; its api value selects the
        // strategy, the authorizer and the token type.
        return ((Authorization) getClass().getAnnotation(Authorization.class));
    }

    protected abstract Uri buildUri(Uri.Builder builder) throws BadSessionException;

    protected void authorizeUri(Uri.Builder builder) throws BadSessionException {
        authorizer.authorize(builder);
    }


    private InputStream openResponseStream() throws IOException {
        final String contentEncoding = connection.getContentEncoding();
        InputStream is;
        // The check ignores case, so an encoding of GZIP also triggers decompression.
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            is = new GZIPInputStream(connection.getInputStream());
        } else {
            is = connection.getInputStream();
        }
        return is;
    }

    /**
     * An EOFException during the read yields a null body rather than an error; Response.decodeBody
     * later turns a null body into empty text.
     */
    protected byte[] readBody(InputStream is) throws IOException {
        byte[] body = null;
        try {
            body = readFully(is);
        } catch (EOFException e) {
            // body stays null
        }

        return body;
    }

    private byte[] readFully(InputStream is) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);
        byte[] buf = new byte[4048];
        int count = 0;
        // Reads in 4048-byte chunks until the stream reports -1. A cancel ends the loop early,
        // which returns only the bytes read so far.
        while (!isCancelled() && count != -1)  {
            count = is.read(buf, 0, buf.length);
            if (count > 0) {
                dos.write(buf, 0, count);
            }
        }

        return bos.toByteArray();
    }

    private byte[] readExactly(InputStream is, int size) throws IOException {
        int bytesRead = 0;
        byte[] buffer = new byte[size];
        int count = 0;
        while (!isCancelled() && bytesRead != buffer.length && count != -1)  {
            count = is.read(buffer, bytesRead, buffer.length - bytesRead);
            bytesRead += count;
        }

        return buffer;
    }

    protected void configureConnection(HttpURLConnection connection) throws BadSessionException {
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.addRequestProperty(USER_AGENT_HEADER, prefs.getAgent());
        connection.setDoInput(true);
        // Authorization comes last, so the authorizer sees the connection after timeouts and
        // User-Agent are set.
        authorizeConnection(connection);
    }

    protected Authorization.Authorizer getAuthorizer() {
        return authorizer;
    }

    protected void authorizeConnection(URLConnection client) throws BadSessionException {
        authorizer.authorize(client);
    }

    /**
     * Throws BadSessionException when there is no mailbox context. Otherwise it returns the cached
     * token for the profile's login, of the type named by the annotation's api.
     * AccountManager.peekAuthToken gives null when no token is cached.
     */
    protected String fetchAuthToken() throws BadSessionException {
        if (mailboxContext == null) {
            throw new BadSessionException("Mailbox context null");
        }
        MailboxProfile profile = mailboxContext.getProfile();
        String tokenType = getAuthorizationAnnotation().api().getAccountType();
        return accountManager.peekAuthToken(new Account(profile.getLogin(), "com.my.mail"), tokenType);
    }

    public Context getContext() {
        return context;
    }

    public MailboxContext getMailboxContext() {
        return mailboxContext;
    }

    protected HttpURLConnection getConnection() {
        return connection;
    }

    public String getAuthToken() {
        return authToken;
    }

    protected void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Callbacks used by the stages built in runRequest; each one sets the enclosing command's
     * status.
     */
    abstract class ResponseHandler {
        void handleStatusCode(Response response) {
            handleErrorCode(response.statusCode);
        }

        void handleNoAuth() {
            setStatus(ServerRequest.Status.NO_AUTH);
        }

        abstract String parseResponse(String call);

        /**
         * The status is set to OK before handleResult runs, so the subclass's parsing can't turn a
         * success into a failure.
         */
        void handleSuccess(Response response) {
            setStatus(ServerRequest.Status.OK);
            handleResult(response);
        }

        void handleFolderAccessDenied() {
            setStatus(ServerRequest.Status.FOLDER_ACCESS_DENIED);
            // Also drops the stored login for the current folder, so that folder needs a new
            // password login.
            mailboxContext.clearFolderLogin(mailboxContext.getFolderId());
        }

    }

    class TokenResponseHandler extends ResponseHandler {

        @Override
        public String parseResponse(String string) {
            // Reads the status field from a JSON object. If the text does not parse, a Flurry
            // event records the raw reply and the error, and "-1" is returned as the status.
            String status;
            try {
                JSONObject jsonObject = new JSONObject(string);
                status = jsonObject.getString("status");
            } catch (JSONException e) {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("resp", string);
                eventParams.put("error", "" + e);
                FlurryAgent.logEvent("Server response error", eventParams);
                status = "-1";
            }

            return status;
        }
    }

    class JsonArrayHandler extends ResponseHandler {

        /**
         * Delegates to shouldHandleResult, which subclasses can override to skip result handling.
         */
        public boolean isValid() {
            return shouldHandleResult();
        }

        public void handleSessionRefresh(Response response) {
            ServerCommandBase.this.refreshSession(response);
        }

        @Override
        public String parseResponse(String string) {
            // The status is element 1 of a JSON array; for example, the text [1,"OK"] gives "OK".
            // A parse failure returns an error message instead of throwing.
            String status;
            try {
                JSONArray jsonArray = new JSONArray(string);
                status = jsonArray.getString(1);
            } catch (JSONException e) {
                status = "Error while parsing response " + e.getMessage();
            }

            return status;
        }
    }

    /**
     * Holds a reply's code, raw bytes or decoded text, and any exception. getText stays null until
     * decodeBody is called.
     */
    public final static class Response {
        private int statusCode;
        private byte[] body;
        private String text;
        private Exception exception;

        public Response(int statusCode, byte[] body, Exception exception) {
            this.statusCode = statusCode;
            this.body = body;
            this.exception = exception;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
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

        public void decodeBody() {
            // A null body always resets the text to empty. Otherwise only the first call decodes
            // the bytes, using the platform default charset, and then empties the body, so later
            // calls change nothing.
            if (body == null) {
                text = new String();
            } else if (text == null) {
                text = new String(body);
                body = new byte[0];
            }
        }

        public String getText() {
            return text;
        }
    }

    public static class BadSessionException extends Exception {
        private static final long serialVersionUID = -3035311927929667680L;

        public BadSessionException() {
        }

        public BadSessionException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public BadSessionException(String detailMessage) {
            super(detailMessage);
        }

        public BadSessionException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Thrown when form-sign tokens are missing; executeWithRetries maps it to NO_AUTH instead of
     * BAD_SESSION.
     */
    public static final class BadSignTokenException extends BadSessionException {
        public BadSignTokenException() {

        }

        public BadSignTokenException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public BadSignTokenException(String detailMessage) {
            super(detailMessage);
        }

        public BadSignTokenException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Signs the URI with the form sign and token, and sends the "ru.pelraro" account token as a
     * cookie.
     */
    class LegacyAuthorizer implements Authorization.Authorizer {

        @Override
        public void authorize(Uri.Builder builder) throws BadSessionException {
            FormSignature formSignature = new ServerCommandBase.FormSignature();
            formSignature.appendFormFields(builder);
        }

        @Override
        public void authorize(URLConnection connection) throws BadSessionException {
            AccountManager accountManager = AccountManager.get(getContext());
            MailboxProfile profile = getMailboxContext().getProfile();
            Account account = new Account(profile.getLogin(), "com.my.mail");
            // Reads the cookie token from a separate token type, not the one fetchAuthToken uses.
            String token = accountManager.peekAuthToken(account, "ru.pelraro");
            applyCookie(connection, token);
        }
    }

    /**
     * Adds nothing to the URI; it sends the annotation-typed token as a cookie and records it as
     * authToken.
     */
    class LegacyMpopAuthorizer implements Authorization.Authorizer {

        @Override
        public void authorize(Uri.Builder builder) throws BadSessionException {
            // do nothing
        }

        @Override
        public void authorize(URLConnection client) throws BadSessionException {
            String token = fetchAuthToken();
            applyCookie(client, token);
            setAuthToken(token);
        }

    }

    class TornadoAuthorizer implements Authorization.Authorizer {

        /**
         * Adds access_token and the OAuth client id as query parameters. An empty or null token
         * throws BadSessionException before anything is appended.
         */
        @Override
        public void authorize(Uri.Builder builder) throws BadSessionException {
            OAuthClient oAuthClient = OauthParamsFactory.mailOauthParams().createParams("com.my.mail", context);
            String authToken = fetchAuthToken();
            if (TextUtils.isEmpty(authToken)) {
                throw new BadSessionException("auth token empty");
            } else {
                setAuthToken(authToken);
            }

            builder.appendQueryParameter("access_token", authToken);
            builder.appendQueryParameter("client_id", oAuthClient.getClientId());
        }

        @Override
        public void authorize(URLConnection client) throws BadSessionException {
            //do nothing
        }
    }

    class MpopAuthorizer implements Authorization.Authorizer {
        @Override
        public void authorize(Uri.Builder builder) throws BadSessionException {
            // Sends the annotation-typed token as the token query parameter, while the connection
            // cookie uses the ru.pelraro token type.
            String token = fetchAuthToken();
            if (TextUtils.isEmpty(token)) {
                throw new BadSessionException("auth token empty");
            } else {
                setAuthToken(token);
            }
            builder.appendQueryParameter("token", token);
        }

        @Override
        public void authorize(URLConnection client) throws BadSessionException {
            AccountManager am = AccountManager.get(getContext());
            MailboxProfile profile = getMailboxContext().getProfile();
            Account account = new Account(profile.getLogin(), "com.my.mail");
            String token = am.peekAuthToken(account, "ru.pelraro");
            applyCookie(client, token);
        }
    }

    protected class FormSignature {
        public static final String FORM_TOKEN_PARAM = "form_token";
        public static final String FORM_SIGN_PARAM = "form_sign";
        private final String token;
        private final String sign;

        /**
         * Expects the stored value to hold sign and token separated by a colon; for example,
         * "abc:def" gives sign "abc" and token "def". A null value throws BadSignTokenException,
         * which ends the fetch with NO_AUTH.
         */
        protected FormSignature() throws BadSessionException {
            String securityTokens = fetchAuthToken();
            if (securityTokens == null) {
                throw new BadSignTokenException("invalid security tokens");
            }
            String signs[] = securityTokens.split(":");
            sign = signs[0];
            token = signs[1];
        }

        public final void appendFormFields(Uri.Builder builder) {
            builder.appendQueryParameter(FORM_SIGN_PARAM, sign);
            builder.appendQueryParameter(FORM_TOKEN_PARAM, token);
        }
    }

    /**
     * Throws BadSessionException for a null or empty token, and only then sets the header.
     * setRequestProperty replaces any Cookie header set earlier.
     */
    static void applyCookie(URLConnection connection, String authToken) throws BadSessionException {
        final String cookie = CookieHelper.createCookie(authToken, AppConstants.DEFAULT_ACCOUNT_TYPE);
        if (TextUtils.isEmpty(authToken)) {
            throw new BadSessionException("session is empty");
        }
        connection.setRequestProperty("Cookie", cookie);
    }

    /**
     * Called by ResponseHandler.handleSuccess after the status is already OK.
     */
    protected abstract void handleResult(Response response);
}

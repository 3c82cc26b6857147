// Stand-in mail server (not the real service): sign-in, tokens, and the outside OAuth services
// (Google, Outlook) the sign-in requests name, answered by path.
package mailserver;

import java.util.Map;

import mailserver.MailServer.Reply;
import mailserver.MailServer.Req;
import mailserver.Store.Account;
import mailserver.Store.Session;

final class AuthApi {

    private final Store store;

    AuthApi(MailServer server) {
        store = server.store;
        server.route("cgi-bin/auth", this::auth);
        server.route("api/v1/tokens", this::apiToken);
        server.route("token", this::token);
        server.route("cgi-bin/oauth2_google_token", this::oauthCode);
        server.route("cgi-bin/oauth2_outlook_token", this::oauthCode);
        server.route("oauth2_google_token", this::outsideLogin);
        server.route("oauth2_outlook_token", this::outsideLogin);
        server.route("o/oauth2/auth", this::outsideAuthorize);
        server.route("o/oauth2/token", this::outsideToken);
        server.route("oauth2/v1/userinfo", r -> outsideUser(r, false));
        server.route("v5.0/me", r -> outsideUser(r, true));
    }

    /**
     * HttpsAuthorizeLoginRequest (Login, Password), MpopCookieLoginRequest (Login, Message: a code sent by SMS)
     * and SendAgentRequest / CookieRequest (agent: a one-time path; an outside user without a mailbox is asked to sign up).
     */
    private Reply auth(Req r) {
        String agent = r.param("agent");
        if (agent != null) {
            String login = store.agents.remove(agent);
            Account a = store.account(login);
            if (a != null || login == null) {
                return a == null ? Reply.json(Json.obj("status", "fail")) : session(a);
            }
            String[] user = store.outsideUsers.get(login);
            return Reply.json(Json.obj("status", "external_account_registration_required", "registration_id",
                    issue(store.signups, login), "captcha_required", false, "first_name", user[1], "last_name", user[2]))
                    .header("Set-Cookie", "mrcu=" + Store.random() + "; path=/");
        }
        String login = r.param("Login", "");
        Account a = store.account(login);
        String secret = r.param("Password", r.param("Message"));
        if (a != null && secret != null && (secret.equals(a.password) || secret.equals(store.smsCodes.get(a.login)))) {
            store.smsCodes.remove(a.login);
            return session(a);
        }
        String domain = login.substring(login.indexOf('@') + 1).toLowerCase();
        return Reply.json(Json.obj("status", domain.equals("gmail.com") ? "oauth_required"
                : domain.equals("outlook.com") || domain.equals("hotmail.com") ? "oauth_outlook_required" : "fail"));
    }

    /** A new session: the Mpop cookie "sign:token" and the form tokens SessionTokensParser reads. */
    private Reply session(Account a) {
        String mpop = Store.random() + ":" + Store.random();
        store.sessions.put(mpop, new Session(a));
        Map<String, Object> body = Json.obj("status", "ok", "email", a.login);
        for (String form : new String[] {"sentmsg", "movemsg", "bouncemsg"}) {
            body.put("form_sign_" + form, Store.random());
            body.put("form_token_" + form, Store.random());
        }
        return Reply.json(body).header("Set-Cookie", "Mpop=" + mpop + "; path=/; HttpOnly");
    }

    /** MpopTokenRequest: the session cookie gets an API token. */
    private Reply apiToken(Req r) {
        Session s = store.sessions.get(r.cookies.get("Mpop"));
        if (s == null || !s.account.login.equalsIgnoreCase(r.param("email", s.account.login))) {
            return Reply.json(Json.obj("status", 403, "body", "user"));
        }
        String token = Store.random();
        store.tokens.put(token, s);
        return Reply.json(Json.obj("status", 200, "body", Json.obj("token", token)));
    }

    /** PasswordRequest, RefreshTokenRequest and CodeTokenRequest (grant_type password, refresh_token, authorization_code). */
    private Reply token(Req r) {
        String grant = r.param("grant_type", "");
        Account a;
        if (grant.equals("password")) {
            a = store.account(r.param("username"));
            if (a == null || a.password == null || !a.password.equals(r.param("password"))) {
                return Reply.json(400, Json.obj("error_code", 3, "error", "invalid login or password"));
            }
        } else if (grant.equals("refresh_token")) {
            a = store.refreshTokens.get(r.param("refresh_token"));
            if (a == null) {
                return Reply.json(400, Json.obj("error_code", 6, "error", "invalid refresh token"));
            }
            return Reply.json(Json.obj("access_token", issue(store.accessTokens, a), "expires_in", 3600));
        } else {
            a = store.codes.remove(r.param("code"));
            if (a == null) {
                return Reply.json(400, Json.obj("error_code", 6, "error", "invalid code"));
            }
        }
        return Reply.json(Json.obj("refresh_token", issue(store.refreshTokens, a), "access_token",
                issue(store.accessTokens, a), "expires_in", 3600));
    }

    static <T> String issue(Map<String, T> map, T value) {
        String t = Store.random();
        map.put(t, value);
        return t;
    }

    /** GoogleTokenRequest, OutlookCodeRequest: an outside refresh token of a mailbox's owner gets a code for this service's tokens. */
    private Reply oauthCode(Req r) {
        Account a = store.account(store.outsideRefresh.get(r.param("refresh_token", "")));
        return Reply.json(a == null ? Json.obj("status", "fail") : Json.obj("status", "ok", "code", issue(store.codes, a)));
    }

    /** GoogleOAuthLoginRequest, OutlookRefreshRequest: an outside refresh token gets a one-time sign-in path. */
    private Reply outsideLogin(Req r) {
        String login = store.outsideRefresh.get(r.param("refresh_token", ""));
        return login == null ? Reply.status(403)
                : Reply.status(200).header("X-Auth-URI", "/cgi-bin/auth?agent=" + issue(store.agents, login));
    }

    /** The outside service's sign-in page: its user's login and password give a code, sent to redirect_uri when one is given. */
    private Reply outsideAuthorize(Req r) {
        // Google's authorization endpoint is an interactive page where the user signs in and
        // consents, and it requires a redirect_uri; this stub takes the outside user's login and
        // password as request parameters and returns the code as JSON when no redirect_uri is
        // given.
        String login = r.param("login", "").toLowerCase();
        String[] user = store.outsideUsers.get(login);
        if (user == null || !user[0].equals(r.param("password"))) {
            return Reply.json(403, Json.obj("error", "access_denied"));
        }
        String code = issue(store.outsideCodes, login);
        String redirect = r.param("redirect_uri");
        return redirect == null ? Reply.json(Json.obj("code", code))
                : Reply.status(302).header("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
    }

    /** GoogleAuthCodeExchangeRequest: the outside code (or refresh token) gets outside tokens. */
    private Reply outsideToken(Req r) {
        // Google's token endpoint requires the client's client_id and includes token_type in its
        // answer; this stub ignores any client credentials and returns only the tokens and
        // expires_in.
        boolean refresh = "refresh_token".equals(r.param("grant_type"));
        String login = refresh ? store.outsideRefresh.get(r.param("refresh_token", "")) : store.outsideCodes.remove(r.param("code", ""));
        if (login == null) {
            return Reply.json(400, Json.obj("error", "invalid_grant"));
        }
        Map<String, Object> body = Json.obj("access_token", issue(store.outsideAccess, login), "expires_in", 3600);
        if (!refresh) {
            body.put("refresh_token", issue(store.outsideRefresh, login));
        }
        return Reply.json(body);
    }

    /** GoogleEmailRequest (Bearer header) and OutlookEmailRequest (access_token parameter). */
    private Reply outsideUser(Req r, boolean outlook) {
        String auth = r.header("Authorization");
        String login = store.outsideAccess.get(outlook ? r.param("access_token", "") : auth == null ? "" : auth.replaceFirst("^Bearer ", ""));
        if (login == null) {
            return Reply.json(401, Json.obj("error", "invalid_token"));
        }
        return Reply.json(outlook ? Json.obj("emails", Json.obj("account", login)) : Json.obj("email", login));
    }
}

// Stand-in mail server (not the real service): registration of new mailboxes, the codes it sends
// (kept in Store.sent, for tests to read, instead of going out) and captcha images.
package mailserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import mailserver.MailServer.Reply;
import mailserver.MailServer.Req;
import mailserver.Store.Account;

final class SignupApi {

    /** 3x5 pixel digits, a row of three bits per line. */
    private static final int[] DIGITS = {075557, 022222, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;
    /** Sign-ups waiting for their code: id to login, password, first name, last name, code. */
    private final Map<String, String[]> pending = new HashMap<>();
    /** Wrong SMS codes by sign-up id: from the third on, codes answer 449 until a captcha is solved. */
    private final Map<String, Integer> wrong = new HashMap<>();

    SignupApi(MailServer server, MailApi mail) {
        store = server.store;
        server.route("api/v1/user/exists", this::exists);
        server.route("api/v1/user/signup", this::signup);
        server.route("api/v1/user/signup/mobile", this::signup);
        server.route("api/v1/tokens/send", this::sendCode);
        server.route("api/v1/user/signup/confirm", this::confirm);
        server.route("api/v1/user/external", this::external);
        server.route("c", r -> captcha(r, r.path.replaceFirst("^c/?", "")));
        server.route("cgi-bin/get_save_image", mail.legacy((r, s) -> captcha(r, "6")));
    }

    private static Reply status(int status, Object body) {
        return Reply.json(Json.obj("status", status, "body", body));
    }

    private static Map<String, Object> error(String field, String error) {
        return Json.obj(field, Json.obj("error", error));
    }

    /** GetAltEmailByNameCmd, CheckEmailCmd: whether the address is taken, and free ones made of the name. */
    private Reply exists(Req r) {
        Map<?, ?> name = (Map<?, ?>) Json.read(r.param("name", "{}"));
        String first = String.valueOf(name.get("first")).toLowerCase().replaceAll("[^a-z0-9]", "");
        String last = String.valueOf(name.get("last")).toLowerCase().replaceAll("[^a-z0-9]", "");
        if (name.get("first") == null || first.isEmpty()) {
            return status(400, error("name.first", "required"));
        }
        String email = r.param("email", "");
        String domain = email.contains("@") ? email.substring(email.indexOf('@') + 1) : "pelraro.ru";
        List<Object> free = new ArrayList<>();
        for (String login : new String[] {first + "." + last, last + "." + first, first + "_" + last, first + last + "2026", first}) {
            if (free.size() < 3 && !login.startsWith(".") && !login.endsWith(".") && store.account(login + "@" + domain) == null) {
                free.add(login + "@" + domain);
            }
        }
        // "email" is the login part: the form compares it with the login it checked
        return Reply.json(Json.obj("status", 200, "email", (email.isEmpty() && !free.isEmpty() ? (String) free.get(0) : email).replaceFirst("@.*", ""), "body",
                Json.obj("exists", store.account(email) != null, "alternatives", free)));
    }

    /** RegCodeCmd, Signup (mobile), RegQstCmd: checks the form and keeps it until its code (or captcha) is confirmed. */
    private Reply signup(Req r) {
        Map<?, ?> name = (Map<?, ?>) Json.read(r.param("name", "{}"));
        String login = r.param("login", "") + "@" + r.param("domain", "");
        String password = r.param("password", "");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (name.get("first") == null || String.valueOf(name.get("first")).isEmpty()) {
            errors.putAll(error("name.first", "required"));
        }
        if (!login.matches("[^@\\s]+@[^@\\s]+")) {
            errors.putAll(error("login", "required"));
        } else if (store.account(login) != null) {
            errors.putAll(error("login", "exists"));
        }
        if (r.path.endsWith("mobile") && password.isEmpty()) {
            password = null; // a phone mailbox (Signup): it signs in with codes sent to the phone
        } else if (password.length() < 6) {
            errors.putAll(error("password", password.isEmpty() ? "required" : "invalid_weak"));
        } else if (password.matches("\\d+")) {
            errors.putAll(error("password", "invalid_only_digits"));
        } else if (login.startsWith(password + "@")) {
            errors.putAll(error("password", "invalid_as_username"));
        }
        if (!errors.isEmpty()) {
            return status(400, errors);
        }
        String id = Store.random();
        pending.put(id, new String[] {login.toLowerCase(), password, (String) name.get("first"), name.get("last") == null ? "" : String.valueOf(name.get("last")), null});
        return status(200, id);
    }

    /** RegTokenCmd, RequestCode: a code for a sign-up by SMS to reg_token.address; for an existing mailbox, a sign-in code. */
    private Reply sendCode(Req r) {
        Map<?, ?> token = (Map<?, ?>) Json.read(r.param("reg_token", "{}"));
        String[] p = pending.get(String.valueOf(token.get("id")));
        Account a = store.account(r.param("email"));
        if (p == null && a == null) {
            return status(404, "id");
        }
        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
        if (p != null) {
            p[4] = code;
        } else {
            store.smsCodes.put(a.login, code);
        }
        store.sent.put(String.valueOf(token.get("address")), code);
        System.out.println("mail server stand-in: SMS to " + token.get("address") + ": " + code);
        return status(200, "sent");
    }

    /**
     * RegCheckCmd (reg_token: id and the SMS code), CheckCaptchaCmd (reg_anketa: id and the captcha of the Cookie),
     * RegCapchaCmd (nothing): creates the mailbox (a phone mailbox's code also signs it in once) and answers the one-time
     * sign-in address. CodeCapchaCmd (reg_token with a captcha) lifts the 449 of too many wrong codes when its captcha is right.
     */
    private Reply confirm(Req r) {
        boolean sms = r.param("reg_token") != null;
        Map<?, ?> form = (Map<?, ?>) Json.read(r.param("reg_token", r.param("reg_anketa", "{}")));
        if (form.isEmpty()) {
            return status(200, "");
        }
        String id = String.valueOf(form.get("id"));
        String[] p = pending.get(id);
        if (p == null) {
            return status(404, "id");
        }
        String captcha = store.sent.get(r.cookies.get("mrcu"));
        if (sms && form.containsKey("capcha")) {
            boolean solved = String.valueOf(form.get("capcha")).equals(captcha);
            wrong.computeIfPresent(id, (k, n) -> solved ? null : n);
            return solved ? status(200, "ok") : status(449, Json.obj());
        }
        String expected = sms ? p[4] : captcha;
        if (expected == null || !expected.equals(String.valueOf(form.get(sms ? "value" : "capcha"))) || sms && wrong.getOrDefault(id, 0) >= 3) {
            return sms && wrong.merge(id, 1, Integer::sum) >= 3 ? status(449, Json.obj())
                    : status(400, error(sms ? "reg_token.value" : "capcha", "invalid"));
        }
        pending.remove(id);
        store.addAccount(p[0], p[1], p[2], p[3]);
        if (p[1] == null) {
            store.smsCodes.put(p[0], p[4]);
        }
        return status(200, "http://" + r.header("Host") + "/cgi-bin/auth?agent=" + AuthApi.issue(store.agents, p[0]));
    }

    /** SignupUserInfoRequest (GET: the outside user's name) and DoRegistrationRequest (POST: makes the mailbox). */
    private Reply external(Req r) {
        String login = store.signups.get(r.param("signup_token", ""));
        if (login == null || store.account(login) != null) {
            return status(404, "signup_token");
        }
        String[] user = store.outsideUsers.get(login);
        if (!r.method.equals("POST")) {
            return status(200, Json.obj("name", Json.obj("first", user[1], "last", user[2])));
        }
        store.signups.remove(r.param("signup_token"));
        store.addAccount(login, null, r.param("name.first", user[1]), r.param("name.last", user[2]));
        return status(200, "ok");
    }

    /** GetCaptchaRequest, CaptchaRequest (c/<digits>) and CaptchaRequestCommand: a PNG of a code kept by its mrcu cookie. */
    private Reply captcha(Req r, String size) throws Exception {
        int n = size.matches("[3-8]") ? Integer.parseInt(size) : 6;
        StringBuilder code = new StringBuilder();
        BufferedImage image = new BufferedImage(n * 32 + 8, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < n; i++) {
            int d = RANDOM.nextInt(10);
            code.append(d);
            for (int bit = 0; bit < 15; bit++) {
                if ((DIGITS[d] >> (14 - bit) & 1) != 0) {
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 8; x++) {
                            image.setRGB(8 + i * 32 + bit % 3 * 8 + x, 4 + bit / 3 * 8 + y, 0xffffff);
                        }
                    }
                }
            }
        }
        String cookie = r.cookies.getOrDefault("mrcu", Store.random());
        store.sent.put(cookie, code.toString());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray()).header("Set-Cookie", "mrcu=" + cookie + "; path=/");
    }
}

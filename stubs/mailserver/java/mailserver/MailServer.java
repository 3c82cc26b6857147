// Stand-in mail server (not the real service): answers the app's sign-in and mail requests from
// mailboxes it keeps in memory, on 127.0.0.1 only. Plain JDK 11+, no dependencies.
// Run: javac -d /tmp/mailserver stubs/mailserver/java/mailserver/*.java &&
//      java -cp /tmp/mailserver mailserver.MailServer 0 stubs/mailserver/seed.txt
// In a test: MailServer s = new MailServer().seedFile("stubs/mailserver/seed.txt").start(0); ... s.stop();
// and point the app's settings ru.pelraro.preference_scheme_<key> / _host_<key> at "http" / s.host().
package mailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MailServer {

    /** Answers one request; handlers are registered by path (a path also serves the paths below it). */
    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    final Store store = new Store();
    private final Map<String, Handler> routes = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public MailServer() {
        new AuthApi(this);
        MailApi mail = new MailApi(this);
        new UserApi(this, mail);
        new SignupApi(this, mail);
    }

    void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** Adds seed lines (see Store.seed): accounts, folders and messages. */
    public MailServer seed(String... lines) {
        synchronized (store) {
            for (String line : lines) {
                store.seed(line);
            }
        }
        return this;
    }

    public MailServer seedFile(String path) throws IOException {
        return seed(Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8).toArray(new String[0]));
    }

    /** The last code sent to a phone (SMS) or shown for a captcha cookie (mrcu), or the last SMS to a phone. */
    public String code(String phoneOrCookie) {
        synchronized (store) {
            return store.sent.get(phoneOrCookie);
        }
    }

    /** The ad events received (appevent/), each "type banner", in order. */
    public List<String> events() {
        synchronized (store) {
            return new ArrayList<>(store.events);
        }
    }

    /** Changes the login's password, as its owner would elsewhere: its sessions and tokens end. */
    public void password(String login, String password) {
        synchronized (store) {
            store.account(login).password = password;
            store.sessions.values().removeIf(s -> s.account.login.equals(login));
            store.tokens.values().removeIf(s -> s.account.login.equals(login));
            store.accessTokens.values().removeIf(a -> a.login.equals(login));
            store.refreshTokens.values().removeIf(a -> a.login.equals(login));
        }
    }

    /** The login's first and last name, as the profile keeps them. */
    public String name(String login) {
        synchronized (store) {
            Store.Account a = store.account(login);
            return a.firstName + " " + a.lastName;
        }
    }

    /** How many sessions (sign-ins) of the login are open. */
    public long sessions(String login) {
        synchronized (store) {
            return store.sessions.values().stream().filter(s -> s.account.login.equals(login)).count();
        }
    }

    /** Whether the login's message with the subject is unread. */
    public boolean unread(String login, String subject) {
        synchronized (store) {
            return store.account(login).messages.stream().anyMatch(m -> m.unread && m.subject.equals(subject));
        }
    }

    public boolean flagged(String login, String subject) {
        synchronized (store) {
            return store.account(login).messages.stream().anyMatch(m -> m.flagged && m.subject.equals(subject));
        }
    }

    /** The login's messages in the folder (by name), newest first, each its subject and " +name" per file. */
    public List<String> mails(String login, String folder) {
        synchronized (store) {
            Store.Account a = store.account(login);
            List<String> out = new ArrayList<>();
            a.folders.values().stream().filter(f -> f.name.equals(folder)).forEach(f -> a.inFolder(f.id).forEach(
                    m -> out.add(m.subject + m.attaches.stream().map(at -> " +" + at.name).reduce("", String::concat))));
            return out;
        }
    }

    /** The names of the login's folders. */
    public List<String> folders(String login) {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            store.account(login).folders.values().forEach(f -> out.add(f.name));
            return out;
        }
    }

    /** Listens on 127.0.0.1 at the port, 0 for any free one. */
    public MailServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The host and port to put in the app's host settings. */
    public String host() {
        return "127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            Handler h = null;
            for (String p = r.path; h == null && p != null; p = p.contains("/") ? p.substring(0, p.lastIndexOf('/')) : null) {
                h = routes.get(p);
            }
            if (h == null) {
                reply = Reply.status(404);
            } else {
                synchronized (store) {
                    reply = h.handle(r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        // Headers.add spells names as "Set-cookie", the one spelling SingleRequest.extractCookie reads.
        reply.headers.forEach((name, values) -> values.forEach(v -> ex.getResponseHeaders().add(name, v)));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    public static void main(String[] args) throws IOException {
        MailServer s = new MailServer();
        for (int i = 1; i < args.length; i++) {
            if (new File(args[i]).isFile()) {
                s.seedFile(args[i]);
            } else {
                s.seed(args[i]);
            }
        }
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("mail server stand-in listening on " + s.host());
    }

    /** A request: its path without the leading '/', query and form parameters, cookies and body. */
    static final class Req {
        final String method, path;
        final byte[] body;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        private final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                in.transferTo(bos);
                body = bos.toByteArray();
            }
            parse(ex.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String c : h.split(";")) {
                    // LogoutRequestCommand sends the bare session value, with no "Mpop=".
                    int k = c.indexOf('=');
                    cookies.putIfAbsent(k > 0 ? c.substring(0, k).trim() : "Mpop", c.substring(k + 1).trim());
                }
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int k = pair.indexOf('=');
                String key = decode(k < 0 ? pair : pair.substring(0, k));
                params.computeIfAbsent(key, x -> new ArrayList<>()).add(k < 0 ? "" : decode(pair.substring(k + 1)));
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String param(String key) {
            List<String> v = params.get(key);
            return v == null ? null : v.get(0);
        }

        String param(String key, String otherwise) {
            String v = param(key);
            return v == null || v.isEmpty() ? otherwise : v;
        }

        List<String> all(String key) {
            return params.getOrDefault(key, List.of());
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    /** An answer: status, content type, extra headers and body. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, List<String>> headers = new HashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object v) {
            return json(200, v);
        }

        static Reply json(int code, Object v) {
            return new Reply(code, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int code) {
            return new Reply(code, "text/plain", new byte[0]);
        }

        Reply header(String name, String value) {
            headers.computeIfAbsent(name, x -> new ArrayList<>()).add(value);
            return this;
        }
    }
}

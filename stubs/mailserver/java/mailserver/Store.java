// Stand-in mail server (not the real service): the mailboxes, sessions and tokens it keeps in memory.
package mailserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final long INBOX = 0, SPAM = 950, SENT = 500000, DRAFTS = 500001, TRASH = 500002;
    private static final Pattern ADDRESS = Pattern.compile("[^\\s<>,;\"]+@[^\\s<>,;\"]+");
    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Mpop session cookies given by sign-in. */
    final Map<String, Session> sessions = new HashMap<>();
    /** API tokens given for a session (api/v1/tokens), also sent as the Mpop cookie by some requests. */
    final Map<String, Session> tokens = new HashMap<>();
    /** OAuth tokens and codes of this service. */
    final Map<String, Account> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>(), codes = new HashMap<>();
    /** Users of the outside sign-in services (login to password, first and last name) and their tokens and codes (to login). */
    final Map<String, String[]> outsideUsers = new HashMap<>();
    final Map<String, String> outsideAccess = new HashMap<>(), outsideRefresh = new HashMap<>(), outsideCodes = new HashMap<>();
    /** One-time sign-in paths (cgi-bin/auth?agent=) and outside users' sign-up tokens, to the login. */
    final Map<String, String> agents = new HashMap<>(), signups = new HashMap<>();
    /** Sign-in codes sent by SMS, by login; and every code sent out (SMS by phone, captcha by cookie), for tests to read. */
    final Map<String, String> smsCodes = new HashMap<>(), sent = new HashMap<>();
    /** Seed lines of other kinds (ad banners, push filter lists), by kind. */
    final Map<String, List<String[]>> lists = new HashMap<>();
    /** Ad events received (appevent/), each "type banner", for tests to read. */
    final List<String> events = new ArrayList<>();
    private long nextId = 1000;

    static final class Account {
        final String login;
        String password, firstName, lastName;
        byte[] avatar;
        final List<Map<String, Object>> filters = new ArrayList<>();
        final Map<Long, Folder> folders = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        /** Attachments uploaded for a message being written, by the message's compose id. */
        final Map<String, List<Attach>> compose = new HashMap<>();

        Account(String login, String password, String firstName, String lastName) {
            this.login = login;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            for (Object[] f : new Object[][] {{INBOX, "Inbox"}, {SENT, "Sent"}, {DRAFTS, "Drafts"}, {SPAM, "Spam"}, {TRASH, "Trash"}}) {
                folders.put((Long) f[0], new Folder((Long) f[0], (String) f[1], null));
            }
        }

        String address() {
            return (firstName + " " + lastName).trim() + " <" + login + ">";
        }

        Message message(String id) {
            for (Message m : messages) {
                if (m.id.equals(id)) {
                    return m;
                }
            }
            return null;
        }

        List<Message> inFolder(long folder) {
            List<Message> list = new ArrayList<>();
            for (Message m : messages) {
                if (m.folder == folder) {
                    list.add(m);
                }
            }
            list.sort((a, b) -> Long.compare(b.date, a.date));
            return list;
        }
    }

    static final class Folder {
        final long id;
        String name;
        final String password;
        long parent = -1;

        Folder(long id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    static final class Session {
        final Account account;
        /** Protected folders opened in this session with their password. */
        final Set<Long> openFolders = new HashSet<>();

        Session(Account account) {
            this.account = account;
        }

        boolean canRead(long folder) {
            Folder f = account.folders.get(folder);
            return f == null || f.password == null || openFolders.contains(folder);
        }
    }

    static final class Message {
        final String id;
        long folder;
        String from, to, cc, subject, body;
        boolean html, unread, flagged, replied, forwarded;
        long date;
        final List<Attach> attaches = new ArrayList<>();

        Message(String id) {
            this.id = id;
        }

        /** Everything a search looks through. */
        String text() {
            StringBuilder sb = new StringBuilder().append(from).append('\n').append(to).append('\n').append(cc)
                    .append('\n').append(subject).append('\n').append(body);
            for (Attach a : attaches) {
                sb.append('\n').append(a.name).append('\n').append(a.type.startsWith("text/") ? new String(a.data, StandardCharsets.UTF_8) : "");
            }
            return sb.toString().toLowerCase();
        }
    }

    static final class Attach {
        final String id, name, type;
        final byte[] data;

        Attach(String id, String name, String type, byte[] data) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    synchronized String newId() {
        return String.valueOf(++nextId);
    }

    static String random() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    static List<String> addresses(String list) {
        List<String> out = new ArrayList<>();
        Matcher m = ADDRESS.matcher(list == null ? "" : list);
        while (m.find()) {
            out.add(m.group().toLowerCase());
        }
        return new ArrayList<>(new LinkedHashSet<>(out));
    }

    Account account(String login) {
        return login == null ? null : accounts.get(login.toLowerCase());
    }

    Account addAccount(String login, String password, String firstName, String lastName) {
        Account a = new Account(login.toLowerCase(), password, firstName, lastName);
        accounts.put(a.login, a);
        return a;
    }

    Folder addFolder(Account a, String name, String password) {
        long id = 1;
        while (a.folders.containsKey(id)) {
            id++;
        }
        Folder f = new Folder(id, name, password);
        a.folders.put(id, f);
        return f;
    }

    Message addMessage(Account a, long folder, String from, String to, String subject, String body) {
        Message m = new Message(newId());
        m.folder = folder;
        m.from = from;
        m.to = to;
        m.cc = "";
        m.subject = subject;
        m.body = body;
        m.date = System.currentTimeMillis() / 1000;
        a.messages.add(m);
        return m;
    }

    /** A copy of the message in the account's inbox, then moved, marked or dropped by the first of its filters that matches. */
    void deliver(Account to, Message src) {
        Message m = addMessage(to, INBOX, src.from, src.to, src.subject, src.body);
        m.cc = src.cc;
        m.html = src.html;
        m.unread = true;
        for (Attach at : src.attaches) {
            m.attaches.add(copy(at));
        }
        for (Map<String, Object> f : to.filters) {
            boolean match = Boolean.TRUE.equals(f.get("enabled"));
            for (Object o : (List<?>) f.get("conditions")) {
                Map<?, ?> c = (Map<?, ?>) o;
                String field = "from".equals(c.get("name")) ? m.from : "to".equals(c.get("name")) ? m.to
                        : "subject".equals(c.get("name")) ? m.subject : m.text();
                match &= field.toLowerCase().contains(String.valueOf(c.get("value")).toLowerCase()) != Boolean.TRUE.equals(c.get("not"));
            }
            if (match) {
                Map<?, ?> act = (Map<?, ?>) f.get("actions");
                Object move = act.get("move");
                if (move instanceof Number && to.folders.containsKey(((Number) move).longValue())) {
                    m.folder = ((Number) move).longValue();
                }
                m.unread &= !Boolean.TRUE.equals(act.get("read"));
                m.flagged = Boolean.TRUE.equals(act.get("flag"));
                if (Boolean.TRUE.equals(act.get("remove"))) {
                    to.messages.remove(m);
                }
                return;
            }
        }
    }

    Attach copy(Attach a) {
        return new Attach(newId(), a.name, a.type, a.data);
    }

    /**
     * One seed line, fields split by " | ":
     * account | login | password | first name | last name;
     * outside | login | password | first name | last name (a user of the outside sign-in services);
     * folder | login | name | password (may be empty);
     * message | login | folder id or name | flags (u unread, f flagged) | from | to | subject | body [| file name | content type | file text, or base64: and its bytes];
     * lines of other kinds are kept, by kind, for their handlers.
     */
    void seed(String line) {
        String[] f = line.trim().split("\\s*\\|\\s*", -1);
        if (f[0].isEmpty() || f[0].startsWith("#")) {
            return;
        }
        switch (f[0]) {
            case "account":
                addAccount(f[1], f[2], f[3], f[4]);
                break;
            case "outside":
                outsideUsers.put(f[1].toLowerCase(), new String[] {f[2], f[3], f[4]});
                break;
            case "folder":
                addFolder(seeded(f[1]), f[2], f[3].isEmpty() ? null : f[3]);
                break;
            case "message":
                Account a = seeded(f[1]);
                long folder = -1;
                for (Folder d : a.folders.values()) {
                    if (d.name.equals(f[2]) || String.valueOf(d.id).equals(f[2])) {
                        folder = d.id;
                    }
                }
                Message m = addMessage(a, folder, f[4], f[5], f[6], f[7].replace("\\n", "\n"));
                m.unread = f[3].contains("u");
                m.flagged = f[3].contains("f");
                m.date -= 3600L * (1000 - a.messages.size());
                if (f.length > 10) {
                    m.attaches.add(new Attach(newId(), f[8], f[9], f[10].startsWith("base64:") ? java.util.Base64.getDecoder().decode(f[10].substring(7))
                            : f[10].replace("\\n", "\n").getBytes(StandardCharsets.UTF_8)));
                }
                break;
            default:
                lists.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
    }

    private Account seeded(String login) {
        Account a = account(login);
        if (a == null) {
            throw new IllegalArgumentException("seed line before its account: " + login);
        }
        return a;
    }
}

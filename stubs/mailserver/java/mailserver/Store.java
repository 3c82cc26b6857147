// Stand-in mail server (not the real service): the mailboxes, sessions and tokens it keeps in memory.
package mailserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
    /** OAuth tokens and codes, of this service and of the outside sign-in services it stands in for. */
    final Map<String, Account> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>(), codes = new HashMap<>();
    final Map<String, Account> outsideAccess = new HashMap<>(), outsideRefresh = new HashMap<>(), outsideCodes = new HashMap<>();
    /** One-time sign-in paths handed out for an outside refresh token. */
    final Map<String, Account> agents = new HashMap<>();
    /** Codes sent by SMS for sign-in, by login. */
    final Map<String, String> smsCodes = new HashMap<>();
    private long nextId = 1000;

    static final class Account {
        final String login;
        String password, firstName, lastName;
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
                sb.append('\n').append(a.name);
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
        return out;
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

    Attach copy(Attach a) {
        return new Attach(newId(), a.name, a.type, a.data);
    }

    /**
     * One seed line, fields split by " | ":
     * account | login | password | first name | last name;
     * folder | login | name | password (may be empty);
     * message | login | folder id or name | flags (u unread, f flagged) | from | to | subject | body [| file name | content type | file text].
     */
    void seed(String line) {
        String[] f = line.trim().split("\\s*\\|\\s*", -1);
        if (f[0].isEmpty() || f[0].startsWith("#")) {
            return;
        }
        Account a = f[0].equals("account") ? addAccount(f[1], f[2], f[3], f[4]) : account(f[1]);
        if (a == null) {
            throw new IllegalArgumentException("no account for seed line: " + line);
        }
        if (f[0].equals("folder")) {
            addFolder(a, f[2], f[3].isEmpty() ? null : f[3]);
        } else if (f[0].equals("message")) {
            long folder = -1;
            for (Folder d : a.folders.values()) {
                if (d.name.equals(f[2]) || String.valueOf(d.id).equals(f[2])) {
                    folder = d.id;
                }
            }
            Message m = addMessage(a, folder, f[4], f[5], f[6], f[7].replace("\\n", "\n"));
            m.unread = f[3].contains("u");
            m.flagged = f[3].contains("f");
            m.date -= 3600L * a.messages.size();
            if (f.length > 10) {
                m.attaches.add(new Attach(newId(), f[8], f[9], f[10].replace("\\n", "\n").getBytes(StandardCharsets.UTF_8)));
            }
        } else if (!f[0].equals("account")) {
            throw new IllegalArgumentException("unknown seed line: " + line);
        }
    }
}

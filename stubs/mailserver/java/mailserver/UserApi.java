// Stand-in mail server (not the real service): filters, address book, profile and avatars,
// sessions, push settings, invites and ads.
package mailserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import mailserver.MailServer.Reply;
import mailserver.MailServer.Req;
import mailserver.Store.Account;
import mailserver.Store.Message;
import mailserver.Store.Session;

final class UserApi {

    private final Store store;
    private final MailApi mail;
    /** Push registrations (account, device_id, token, settings), by account and device. */
    private final Map<String, Map<?, ?>> push = new LinkedHashMap<>();

    UserApi(MailServer server, MailApi mail) {
        store = server.store;
        this.mail = mail;
        server.route("api/v1/filters", mail.api((r, s) -> MailApi.done(s.account.filters)));
        server.route("api/v1/filters/add", mail.api((r, s) -> filter(r, s, null)));
        server.route("api/v1/filters/edit", mail.api((r, s) -> filter(r, s, "edit")));
        server.route("api/v1/filters/remove", mail.api(this::removeFilters));
        server.route("api/v1/ab", mail.api(this::addressBook));
        server.route("cgi-bin/abjs", mail.legacy(this::abjs));
        server.route("cgi-bin/gosearch_ajax", mail.legacy(this::suggest));
        server.route("api/v1/user", mail.api((r, s) -> MailApi.done(profile(s.account))));
        server.route("api/v1/user/edit", mail.api(this::editUser));
        server.route("api/v1/user/avatar", mail.api(this::setAvatar));
        server.route("avatar", this::avatar);
        server.route("api/v1/user/sessions/terminate", mail.api(this::terminate));
        server.route("set_settings", this::pushSettings);
        server.route("ss/unsubscribe_by_device_id", this::unsubscribe);
        server.route("ss/check_push_token", r -> Reply.json(Json.obj("token_exists",
                push.values().stream().anyMatch(p -> r.param("token", "").equals(p.get("token"))) ? 1 : 0)));
        server.route("mail_filter", r -> Reply.json(seedLists("pushfilter")));
        server.route("api/v1/invites/letter", mail.api(this::invite));
        server.route("api/v1/sms/send", mail.api(this::sms));
        server.route("mobile", this::banners);
        server.route("appevent", r -> {
            store.events.add(r.param("type") + " " + r.param("banner"));
            return Reply.json(Json.obj("status", "ok"));
        });
    }

    /** FilterCommandBase (add), EditFilterCommand (edit): one filter in "filters"; an equal filter answers 400. */
    private Reply filter(Req r, Session s, String edit) {
        Map<String, Object> f = new LinkedHashMap<>();
        ((Map<?, ?>) ((List<?>) Json.read(r.param("filters", "[{}]"))).get(0)).forEach((k, v) -> f.put((String) k, v));
        List<Map<String, Object>> all = s.account.filters;
        int at = all.size();
        for (int i = 0; i < all.size(); i++) {
            if (edit != null && all.get(i).get("id").equals(f.get("id"))) {
                at = i;
            } else if (all.get(i).get("conditions").equals(f.get("conditions"))) {
                return Reply.json(Json.obj("status", 400, "body", "exists"));
            }
        }
        if (edit != null && at == all.size()) {
            return Reply.json(Json.obj("status", 400, "body", "id"));
        }
        if (edit == null) {
            f.put("id", store.newId());
            all.add(f);
        } else {
            all.set(at, f);
        }
        return MailApi.done(f.get("id"));
    }

    /** RemoveFiltersRequest: "ids" is a JSON list; the body lists the removed ones. */
    private Reply removeFilters(Req r, Session s) {
        List<Object> removed = new ArrayList<>();
        for (Object id : (List<?>) Json.read(r.param("ids", "[]"))) {
            if (s.account.filters.removeIf(f -> f.get("id").equals(id))) {
                removed.add(id);
            }
        }
        return MailApi.done(removed);
    }

    /** The people a mailbox has mail with: address to name, and how many messages. */
    private static Map<String, Object[]> contacts(Account a) {
        Map<String, Object[]> out = new LinkedHashMap<>();
        for (Message m : a.messages) {
            for (String part : (m.from + "," + m.to + "," + m.cc).split(",")) {
                for (String address : Store.addresses(part)) {
                    String name = part.contains("<") ? part.substring(0, part.indexOf('<')).replace("\"", "").trim() : "";
                    Object[] c = out.computeIfAbsent(address, k -> new Object[] {name, 0});
                    c[0] = name.isEmpty() ? c[0] : name;
                    c[1] = (Integer) c[1] + 1;
                }
            }
        }
        out.remove(a.login);
        return out;
    }

    /** AddressBookFetchCommand. */
    private Reply addressBook(Req r, Session s) {
        List<Object> list = new ArrayList<>();
        contacts(s.account).forEach((address, c) -> {
            String[] name = ((String) c[0]).split(" ", 2);
            list.add(Json.obj("priority", c[1], "name", Json.obj("first", name[0], "last", name.length > 1 ? name[1] : ""),
                    "nick", "", "emails", Json.arr(address)));
        });
        return MailApi.done(Json.obj("contacts", list));
    }

    /** AbjsCommand (no id: the address book's hash) and ContactSuggestCommand (id: that hash; every contact, the app filters). */
    private Reply abjs(Req r, Session s) {
        Map<String, Object[]> contacts = contacts(s.account);
        if (r.param("id") == null) {
            return Reply.json(Json.obj("AbjsHash", Integer.toHexString(Json.write(new ArrayList<>(contacts.keySet())).hashCode())));
        }
        List<Object> found = new ArrayList<>();
        contacts.forEach((address, c) -> found.add(((String) c[0]).isEmpty() ? address : c[0] + " <" + address + ">"));
        return Reply.json(found);
    }

    /** SuggestCommand: words of subjects and senders that start with data[0], most frequent first. */
    private Reply suggest(Req r, Session s) {
        String prefix = ((String) ((List<?>) Json.read(r.param("data", "[\"\"]"))).get(0)).toLowerCase();
        Map<String, Integer> words = new LinkedHashMap<>();
        for (Message m : s.account.messages) {
            for (String w : (m.subject + " " + m.from).toLowerCase().split("[^\\p{L}\\p{N}@.]+")) {
                if (w.startsWith(prefix) && !prefix.isEmpty()) {
                    words.merge(w, 1, Integer::sum);
                }
            }
        }
        List<Object> list = new ArrayList<>();
        words.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(10)
                .forEach(e -> list.add(Json.obj("word", e.getKey(), "freq", e.getValue())));
        return MailApi.ok(Json.obj("response", list));
    }

    static Map<String, Object> profile(Account a) {
        return Json.obj("email", a.login, "name", Json.obj("first", a.firstName, "last", a.lastName));
    }

    /** EditUserNameCommand: name = {"first", "last"}. */
    private Reply editUser(Req r, Session s) {
        Map<?, ?> name = (Map<?, ?>) Json.read(r.param("name", "{}"));
        s.account.firstName = name.containsKey("first") ? (String) name.get("first") : s.account.firstName;
        s.account.lastName = name.containsKey("last") ? (String) name.get("last") : s.account.lastName;
        return MailApi.done(profile(s.account));
    }

    /** ChangeAvatarCommand: an image of at least 50x50 and at most 5 MB. */
    private Reply setAvatar(Req r, Session s) throws Exception {
        byte[] data = mail.upload(r).data;
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        String error = image == null ? "unknow_format" : data.length > 5 << 20 ? "avatar_image_size_limit_exceeded"
                : Math.min(image.getWidth(), image.getHeight()) < 50 ? "photo_too_small" : null;
        if (error != null) {
            return Reply.json(Json.obj("status", 400, "body", error));
        }
        s.account.avatar = data;
        return MailApi.done("ok");
    }

    /** AvatarLoadCommand and the image loaders: avatar?email=, marked as an avatar with X-Icon_Type. */
    private Reply avatar(Req r) {
        Account a = store.account(r.param("email"));
        if (a == null || a.avatar == null) {
            return Reply.status(404);
        }
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new Reply(200, "image/jpeg", a.avatar).header("X-Icon_Type", "avatar")
                .header("Expires", date.format(new Date(System.currentTimeMillis() + 2 * 86400000L)));
    }

    /** TerminateSessionRequest: ends the account's other sessions. */
    private Reply terminate(Req r, Session s) {
        store.sessions.values().removeIf(o -> o != s && o.account == s.account);
        store.tokens.values().removeIf(o -> o != s && o.account == s.account);
        return MailApi.done("ok");
    }

    /** SendPushSettingsCommand: a JSON list of registrations, each signed with its account's session (mpop). */
    private Reply pushSettings(Req r) {
        List<?> list = (List<?>) Json.read(new String(r.body, java.nio.charset.StandardCharsets.UTF_8));
        for (Object o : list) {
            Session s = store.sessions.get(((Map<?, ?>) o).get("mpop"));
            if (s == null || !s.account.login.equals(((Map<?, ?>) o).get("account"))) {
                return Reply.json(401, Json.obj("error", Json.obj("code", 401)));
            }
        }
        for (Object o : list) {
            Map<?, ?> p = (Map<?, ?>) o;
            push.put(p.get("account") + "/" + ((Map<?, ?>) p.get("settings")).get("device_id"), p);
        }
        return Reply.json(Json.obj("error", Json.obj("code", 0)));
    }

    /** UnsubscribeDeviceCommand. */
    private Reply unsubscribe(Req r) {
        push.remove(r.param("account") + "/" + r.param("device_id"));
        return Reply.json(Json.obj("error", Json.obj("code", 0)));
    }

    /** Seed lines "kind | list | id | name" as {"list": [{"id", "name"}]} (PushSocialServicesCommand's lists). */
    private Map<String, List<Object>> seedLists(String kind) {
        Map<String, List<Object>> out = new LinkedHashMap<>();
        for (String[] f : store.lists.getOrDefault(kind, List.of())) {
            out.computeIfAbsent(f[1], k -> new ArrayList<>()).add(Json.obj("id", Long.parseLong(f[2]), "name", f[3]));
        }
        return out;
    }

    /** InviteLetterCommand: a letter from the user to each address (delivered when the address is a mailbox here). */
    private Reply invite(Req r, Session s) {
        List<Object> sent = new ArrayList<>();
        for (Object o : (List<?>) Json.read(r.param("addresses", "[]"))) {
            String to = (String) ((Map<?, ?>) o).get("email");
            Message m = new Message(null);
            m.from = s.account.address();
            m.to = to;
            m.cc = "";
            m.subject = s.account.firstName + " invites you";
            m.body = s.account.address() + " invites you to use this mail (" + r.param("template", "invite") + ").";
            Account a = store.account(to);
            if (a != null) {
                store.deliver(a, m);
            }
            sent.add(to);
        }
        return MailApi.done(sent);
    }

    /** SendSmsCommand: the message type and sender are kept as what was sent to each phone. */
    private Reply sms(Req r, Session s) {
        List<?> phones = (List<?>) Json.read(r.param("phones", "[]"));
        for (Object phone : phones) {
            store.sent.put((String) phone, r.param("msg_type", "") + " from " + s.account.login);
        }
        return MailApi.done(phones);
    }

    /** AdmanService: mobile/<slot> gives the slot's sections from seed lines "banner | slot | section | title | description | url [| subitem]". */
    @SuppressWarnings("unchecked")
    private Reply banners(Req r) {
        String slot = r.path.substring(r.path.lastIndexOf('/') + 1);
        Map<String, Map<String, Object>> sections = new LinkedHashMap<>();
        String events = "http://" + r.header("Host") + "/appevent/?banner=";
        for (String[] f : store.lists.getOrDefault("banner", List.of())) {
            if (!f[1].equals(slot)) {
                continue;
            }
            Map<String, Object> section = sections.computeIfAbsent(f[2], k -> Json.obj("index", sections.size(),
                    "settings", Json.obj("title", f[2], "hasNotification", false, "icon", "", "icon_hd", "", "bubble_icon", "",
                            "bubble_icon_hd", "", "icon_status", Json.arr()), "banners", Json.arr()));
            String id = String.valueOf(Math.abs((f[1] + f[3]).hashCode()));
            ((List<Object>) section.get("banners")).add(Json.obj("subitem", String.valueOf(f.length > 6), "timeout", 0, "type", f[3], "status", id,
                    "statustip", f[5], "hasNotification", false, "labelType", f[4], "bannerID", id, "mrgs_id", "", "title", f[3],
                    "description", f[4], "icon", "", "icon_hd", "", "bubble_id", "", "urlscheme", "", "bundle_id", "",
                    "extern_id", "", "trackingLink", f[5], "Main", false, "ItemHighlight", false, "Banner", true, "RequireWifi", false,
                    "RequireCategoryHighlight", "false", "statistics", Json.arr(Json.obj("url", events + id + "&type=click", "type", "click"),
                            Json.obj("url", events + id + "&type=show", "type", "playbackStarted"))));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        sections.values().forEach(section -> out.put("showcase" + section.get("index"), section));
        return Reply.json(out);
    }
}

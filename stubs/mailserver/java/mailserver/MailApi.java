// Stand-in mail server (not the real service): the mail requests. The cgi-bin ones answer
// ["AjaxResponse", status, ...] and take the Mpop cookie (a session or an API token); the api/v1
// ones answer {"status": code, "body": ...} and take the API token as the "token" parameter.
package mailserver;

import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mailserver.MailServer.Handler;
import mailserver.MailServer.Reply;
import mailserver.MailServer.Req;
import mailserver.Store.Account;
import mailserver.Store.Attach;
import mailserver.Store.Folder;
import mailserver.Store.Message;
import mailserver.Store.Session;

final class MailApi {

    /** A request that needs a signed-in session. */
    interface Signed {
        Reply handle(Req r, Session s) throws Exception;
    }

    private final Store store;

    MailApi(MailServer server) {
        store = server.store;
        server.route("cgi-bin/checknew", legacy(this::checknew));
        server.route("cgi-bin/readmsg", legacy(this::readmsg));
        server.route("cgi-bin/movemsg", legacy(this::movemsg));
        server.route("cgi-bin/sentmsg", legacy(this::sentmsg));
        server.route("cgi-bin/attach_upload2", legacy(this::removeUpload));
        server.route("cgi-bin/clearfolder", legacy(this::clearfolder));
        server.route("cgi-bin/spamabuse", legacy((r, s) -> move(s, r.all("id"), Store.SPAM)));
        server.route("cgi-bin/gosearch", legacy(this::search));
        server.route("cgi-bin/folderlogin", legacy(this::folderlogin));
        server.route("cgi-bin/logout", legacy(this::logout));
        for (String action : new String[] {"add", "edit", "remove"}) {
            server.route("api/v1/folders/" + action, api((r, s) -> folders(r, s, action)));
        }
    }

    Handler legacy(Signed h) {
        return r -> {
            String mpop = r.cookies.get("Mpop");
            Session s = store.sessions.containsKey(mpop) ? store.sessions.get(mpop) : store.tokens.get(mpop);
            return s == null ? fail("NoAuth") : h.handle(r, s);
        };
    }

    Handler api(Signed h) {
        return r -> {
            Session s = store.tokens.get(r.param("token", ""));
            return s == null ? Reply.json(Json.obj("status", 403, "body", "token")) : h.handle(r, s);
        };
    }

    static Reply ok(Object... items) {
        List<Object> l = Json.arr("AjaxResponse", "OK");
        l.addAll(Arrays.asList(items));
        return Reply.json(l);
    }

    static Reply fail(String status) {
        return Reply.json(Json.arr("AjaxResponse", status, Json.obj("Error", status)));
    }

    static Reply done(Object body) {
        return Reply.json(Json.obj("status", 200, "body", body));
    }

    /** MailListCommand, FolderListRequest: the folders and a page of one folder's messages. */
    private Reply checknew(Req r, Session s) {
        Account a = s.account;
        long folder = Long.parseLong(r.param("folder", "0"));
        if (!s.canRead(folder)) {
            return fail("FolderAccessDenied");
        }
        List<Object> folders = new ArrayList<>();
        for (Folder f : a.folders.values()) {
            List<Message> in = a.inFolder(f.id);
            boolean parent = a.folders.values().stream().anyMatch(c -> c.parent == f.id);
            folders.add(Json.arr(f.id, f.name, unread(in), in.size(), f.password == null ? 0 : 1, 0, parent ? 1 : 0, f.parent));
        }
        List<Message> in = a.inFolder(folder);
        List<Object> rows = new ArrayList<>();
        int start = Integer.parseInt(r.param("start_msg", "0"));
        int count = Integer.parseInt(r.param("count", "0"));
        for (int i = start; i < Math.min(in.size(), start + count); i++) {
            rows.add(row(in.get(i), snippetLimit(r)));
        }
        return ok(unread(in), folder, start, count, "D", in.size(), folders, rows);
    }

    private static long unread(List<Message> list) {
        return list.stream().filter(m -> m.unread).count();
    }

    private static int snippetLimit(Req r) {
        return Integer.parseInt(r.param("snippet_limit", "0"));
    }

    /** A message list row, at the positions MailMessage reads; 8 is the start of the text, up to the snippet limit. */
    private static List<Object> row(Message m, int snippetLimit) {
        boolean out = m.folder == Store.SENT || m.folder == Store.DRAFTS;
        String text = (m.html ? m.body.replaceAll("<[^>]*>", " ") : m.body).replaceAll("\\s+", " ").trim();
        return Json.arr(m.id, m.unread ? 1 : 0, 3, m.replied ? 1 : 0, m.forwarded ? 1 : 0, 0, m.attaches.isEmpty() ? 0 : 1,
                out ? "" : m.from.replaceAll("\\s*<.*", "").replace("\"", ""), text.substring(0, Math.min(text.length(), snippetLimit)), m.subject, m.date, 0, 0, 0, 0,
                m.flagged ? 1 : 0, m.folder, 0, 0, m.from, m.from, m.to, m.to);
    }

    /** MailMessageCommand (a message's content) and AttachDownloadCmd / thumbnails (mode=attachment). */
    private Reply readmsg(Req r, Session s) {
        Account a = s.account;
        if ("attachment".equals(r.param("mode"))) {
            for (Message m : a.messages) {
                for (Attach at : m.attaches) {
                    if (at.id.equals(r.param("id")) && s.canRead(m.folder)) {
                        return new Reply(200, at.type, at.data);
                    }
                }
            }
            return Reply.status(404);
        }
        Message m = a.message(r.param("id", ""));
        if (m == null) {
            return ok(Json.arr(Json.obj("NoMSG", 1)));
        }
        if (!s.canRead(m.folder)) {
            return ok(Json.obj("IsSecure", 1, "FolderId", m.folder));
        }
        List<Message> in = a.inFolder(m.folder);
        int i = in.indexOf(m);
        List<String> all = Store.addresses(m.from + "," + m.to);
        all.remove(a.login);
        // Plain bodies: addresses become the compose links MailViewFragment's WebViewClient opens.
        String html = m.html ? m.body : m.body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")
                .replaceAll("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", "<a href=\"/cgi-bin/sentmsg?mailto=mailto%3a$0\">$0</a>");
        Map<String, Object> content = Json.obj("Id", m.id, "FolderId", m.folder, "PrevId", i > 0 ? in.get(i - 1).id : null,
                "NextId", i + 1 < in.size() ? in.get(i + 1).id : null, "Unread", m.unread ? 1 : 0, "Flagged", m.flagged ? 1 : 0,
                "Reply", m.replied ? 1 : 0, "Forward", m.forwarded ? 1 : 0, "DateFull", m.date, "From", m.from,
                "FromFull", m.from, "To", m.to, "ToList", m.to, "Cc", m.cc, "ReplyTo", m.from, "ReplyAllTo", String.join(", ", all),
                "ReplyAllCC", m.cc, "Subject", m.subject, "SubjectRe", "Re: " + m.subject, "SubjectFwd", "Fwd: " + m.subject,
                "let_body", html, "let_body_converted", m.html ? m.body.replaceAll("<[^>]*>", "") : m.body,
                "has_html_part", m.html ? 1 : 0, "Attachments", attachList(m.attaches), "AttachmentHost", r.header("Host"));
        content.values().removeIf(Objects::isNull);
        return ok(Json.arr(content));
    }

    private static List<Object> attachList(List<Attach> list) {
        List<Object> out = new ArrayList<>();
        for (Attach at : list) {
            out.add(Json.obj("PartID", at.id, "FileId", at.id, "FileName", at.name, "FileNameShow", at.name,
                    "FileSize", String.valueOf((at.data.length + 1023) / 1024), "URLFileName",
                    URLEncoder.encode(at.name, StandardCharsets.UTF_8), "ContentType", at.type,
                    "ShowThumbnail", at.type.startsWith("image/") ? 1 : 0));
        }
        return out;
    }

    /** MarkMessageCommand (mark=1) and MoveMessagesRequest / MoveMessageNoSpamRequest (folder, remove, nospam). */
    private Reply movemsg(Req r, Session s) {
        List<String> ids = r.all("id");
        if (r.param("mark") == null) {
            long folder = r.param("nospam") != null ? Store.INBOX : Long.parseLong(r.param("folder", "-1"));
            return r.param("remove") != null ? delete(s, ids) : move(s, ids, folder);
        }
        int mark = Integer.parseInt(r.param("markmessage", "0"));
        for (String id : ids) {
            Message m = s.account.message(id);
            if (m == null || !s.canRead(m.folder)) {
                return ok(Json.obj("Error", "no message " + id));
            }
            if (mark == 1 || mark == 2) {
                m.unread = mark == 1;
            } else if (mark == 6 || mark == 7) {
                m.flagged = mark == 6;
            }
        }
        return ok(Json.obj("Error", null));
    }

    private Reply move(Session s, List<String> ids, long folder) {
        if (!s.account.folders.containsKey(folder)) {
            return fail("NoFolder");
        }
        for (String id : ids) {
            Message m = s.account.message(id);
            if (m != null && s.canRead(m.folder)) {
                m.folder = folder;
            }
        }
        return ok(Json.obj("Error", null));
    }

    private Reply delete(Session s, List<String> ids) {
        s.account.messages.removeIf(m -> ids.contains(m.id) && s.canRead(m.folder));
        return ok(Json.obj("Error", null));
    }

    /** ClearFolderRequest: drops every message of a folder. */
    private Reply clearfolder(Req r, Session s) {
        long folder = Long.parseLong(r.param("folder", "-1"));
        if (!s.account.folders.containsKey(folder) || !s.canRead(folder)) {
            return ok(Json.obj("Error", "folder"));
        }
        s.account.messages.removeIf(m -> m.folder == folder);
        return ok(Json.obj("Error", null));
    }

    /** UploadAttachmentCmd (upload), MailParamsCommand (get_params) and SendMessageCommand (send, message_to_draft). */
    private Reply sentmsg(Req r, Session s) {
        Account a = s.account;
        String func = r.param("func_name", "");
        if (func.equals("upload")) {
            Attach at = upload(r);
            a.compose.computeIfAbsent(r.param("message", ""), k -> new ArrayList<>()).add(at);
            return ok(Json.obj("Error", null, "Attachments", attachList(List.of(at))));
        }
        if (func.equals("get_params")) {
            Message from = a.message(r.param("id", ""));
            if (from != null && !s.canRead(from.folder)) {
                return ok(Json.obj("IsSecure", 1, "FolderId", from.folder));
            }
            List<Attach> list = new ArrayList<>();
            for (Attach at : from == null ? List.<Attach>of() : from.attaches) {
                list.add(store.copy(at));
            }
            String id = store.newId();
            a.compose.put(id, list);
            return ok(Json.obj("MessageId", id, "Attachments", attachList(list)));
        }
        boolean send = func.equals("send");
        String to = r.param("To", ""), cc = r.param("CC", ""), bcc = r.param("BCC", "");
        List<String> rcpt = Store.addresses(to + "," + cc + "," + bcc);
        if (send && rcpt.isEmpty()) {
            return ok(Json.obj("Error", "No recipient", "ShowSecurityImage", 0));
        }
        Message draft = a.message(r.param("draft_msg", ""));
        if (draft != null && draft.folder == Store.DRAFTS) {
            a.messages.remove(draft);
        }
        Message m = store.addMessage(a, send ? Store.SENT : Store.DRAFTS, a.address(), to, r.param("Subject", ""), r.param("Body", ""));
        m.cc = cc;
        m.html = r.param("HTMLMessage") != null;
        List<Attach> uploaded = a.compose.remove(r.param("message", ""));
        if (uploaded != null) {
            m.attaches.addAll(uploaded);
        }
        if (send) {
            mark(a.message(r.param("re_msg", "")), true);
            mark(a.message(r.param("fwd_msg", "")), false);
            // Delivery here reaches only recipients that have an account in this in-memory store;
            // any other address in To, CC or BCC gets nothing and causes no error, whereas a real
            // mail service would send the message on to outside addresses.
            for (String login : rcpt) {
                if (store.account(login) != null) {
                    store.deliver(store.account(login), m);
                }
            }
        }
        return ok(Json.obj("Error", "", "ShowSecurityImage", 0, "MessageId", m.id));
    }

    private static void mark(Message m, boolean reply) {
        if (m != null && reply) {
            m.replied = true;
        } else if (m != null) {
            m.forwarded = true;
        }
    }

    /** The one file of a multipart body (UploadAttachmentCmd, ChangeAvatarCommand). */
    Attach upload(Req r) {
        String type = r.header("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        String text = new String(r.body, StandardCharsets.ISO_8859_1);
        int head = text.indexOf("\r\n\r\n");
        int end = text.lastIndexOf("\r\n--" + boundary);
        Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(0, head));
        String name = fm.find() ? new String(fm.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : "file";
        String guess = URLConnection.guessContentTypeFromName(name);
        return new Attach(store.newId(), name, guess == null ? "application/octet-stream" : guess,
                Arrays.copyOfRange(r.body, head + 4, end));
    }

    /** RemoveAttachmentCommand: takes an uploaded file off the message being written. */
    private Reply removeUpload(Req r, Session s) {
        List<Attach> list = s.account.compose.getOrDefault(r.param("message", ""), new ArrayList<>());
        for (String data : r.all("data")) {
            Object id = data.startsWith("[") ? ((List<?>) Json.read(data)).get(0) : data.replaceFirst("^-", "");
            if (list.removeIf(at -> at.id.equals(id))) {
                return ok(Json.obj("Error", null));
            }
        }
        return ok(Json.obj("Error", "no such file"));
    }

    /** SearchMailsRequestCommand: q_query words (or *) in what the message holds, q_flag=2 flagged, q_read=2 unread. */
    private Reply search(Req r, Session s) {
        String query = r.param("q_query", "*").toLowerCase().trim();
        List<Message> found = new ArrayList<>();
        for (Message m : s.account.messages) {
            boolean match = s.canRead(m.folder) && (!"2".equals(r.param("q_flag")) || m.flagged)
                    && (!"2".equals(r.param("q_read")) || m.unread);
            for (String word : query.split("\\s+")) {
                match &= word.equals("*") || m.text().contains(word);
            }
            if (match) {
                found.add(m);
            }
        }
        found.sort((x, y) -> Long.compare(y.date, x.date));
        int page = Integer.parseInt(r.param("page", "1"));
        int count = Integer.parseInt(r.param("count", "60"));
        List<Object> rows = new ArrayList<>();
        for (int i = (page - 1) * count; i < Math.min(found.size(), page * count); i++) {
            rows.add(row(found.get(i), snippetLimit(r)));
        }
        return ok(Json.arr(found.size(), page, rows));
    }

    /** FolderLoginRequest (folder, password) and FolderLogoutCommand (logout_all_folders). */
    private Reply folderlogin(Req r, Session s) {
        if (r.param("logout_all_folders") != null) {
            s.openFolders.clear();
            return ok(Json.obj());
        }
        long id = Long.parseLong(r.param("folder", "-1"));
        Folder f = s.account.folders.get(id);
        if (f == null || f.password != null && !f.password.equals(r.param("password"))) {
            return fail("BadPassword");
        }
        s.openFolders.add(id);
        return ok(Json.obj());
    }

    /** LogoutRequestCommand: ends the session of the cookie and the API tokens it gave. */
    private Reply logout(Req r, Session s) {
        store.sessions.values().remove(s);
        store.tokens.values().removeIf(t -> t == s);
        return Reply.status(200);
    }

    /** CreateFolderRequest (add), FolderRequest (edit) and DeleteFolderRequest (remove); "folders" is a JSON list. */
    private Reply folders(Req r, Session s, String action) {
        Account a = s.account;
        List<Object> ids = new ArrayList<>();
        for (Object o : (List<?>) Json.read(r.param("folders", "[]"))) {
            Map<?, ?> f = (Map<?, ?>) o;
            String name = (String) f.get("name");
            if (action.equals("add")) {
                Folder added = store.addFolder(a, name, null);
                long parent = Long.parseLong(String.valueOf(f.containsKey("parent") ? f.get("parent") : "-1"));
                added.parent = a.folders.containsKey(parent) ? parent : -1;
                ids.add(String.valueOf(added.id));
                continue;
            }
            long id = Long.parseLong(String.valueOf(f.get("id")));
            Folder folder = a.folders.get(id);
            boolean system = id == Store.INBOX || id == Store.SPAM || id >= Store.SENT;
            if (folder == null || system && action.equals("remove")) {
                return Reply.json(Json.obj("status", 400, "body", "folder"));
            }
            if (action.equals("remove")) {
                a.folders.remove(id);
                a.messages.removeIf(m -> m.folder == id);
            } else if (name != null) {
                folder.name = name;
            }
            ids.add(String.valueOf(id));
        }
        return done(ids);
    }
}

// Stand-in for the app's back end: the REST routes that ApiSingleton calls and the chat channel that ChatService
// opens (both listed in the README), served by NanoHTTPD on one port. State lives in memory, seeded from
// /seed.json at start; every answer is computed from it.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    private static final String JSON = "application/json; charset=utf-8";

    private final Gson gson = new Gson();
    private final Http http;
    private final byte[] seedPicture;
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<Long, Account> accounts = new TreeMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<Long, Event> events = new TreeMap<>();
    private final Map<Long, PostRec> posts = new TreeMap<>();
    private final List<RoomRec> rooms = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<Long, Set<ChatSocket>> sockets = new HashMap<>();
    private long nextUser, nextPost, nextComment, nextRoom, nextMessage, nextFile;

    public BackendServer(int port) {
        http = new Http(port);
        seedPicture = read(BackendServer.class.getResourceAsStream("/seed-picture.png"));
        seed(JsonParser.parseReader(new InputStreamReader(BackendServer.class.getResourceAsStream("/seed.json"),
                StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /** Starts serving; read timeout 0 so that idle chat channels stay open. */
    public void start() {
        try {
            http.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop();
    }

    public int getPort() {
        return http.getListeningPort();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Back-end stand-in listening on http://localhost:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    // ---- seed

    private void seed(JsonObject seed) {
        Map<Long, Speaker> speakers = new HashMap<>();
        Map<Long, Location> locations = new HashMap<>();
        for (JsonElement e : seed.getAsJsonArray("tickets")) {
            Ticket t = gson.fromJson(e, Ticket.class);
            tickets.put(t.ticketId.toUpperCase(), t);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            Account a = gson.fromJson(e, Account.class);
            Ticket t = tickets.get(a.ticketId);
            a.name = t.name;
            a.email = t.email;
            a.phone = t.phone;
            a.company = t.company;
            a.function = t.function;
            a.picture = picture(e, "hasPicture");
            accounts.put(a.id, a);
            nextUser = Math.max(nextUser, a.id);
        }
        for (JsonElement e : seed.getAsJsonArray("speakers")) {
            Speaker s = gson.fromJson(e, Speaker.class);
            s.picture = picture(e, "hasPicture");
            speakers.put(s.id, s);
        }
        for (JsonElement e : seed.getAsJsonArray("locations")) {
            Location l = gson.fromJson(e, Location.class);
            l.picture = picture(e, "hasPicture");
            locations.put(l.id, l);
        }
        for (JsonElement e : seed.getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            Event ev = gson.fromJson(o, Event.class);
            ev.image = picture(o, "hasImage");
            ev.location = o.has("locationId") ? locations.get(o.get("locationId").getAsLong()) : null;
            for (JsonElement id : o.getAsJsonArray("speakerIds")) ev.speakers.add(speakers.get(id.getAsLong()));
            LocalDate day = LocalDate.now().plusDays(o.get("day").getAsLong());
            ev.startDateTime = epochMs(day, o.get("start").getAsString());
            ev.endDateTime = epochMs(day, o.get("end").getAsString());
            events.put(ev.id, ev);
        }
    }

    /** The seed picture when the seed entry's flag is set, else null. */
    private UploadedFile picture(JsonElement e, String flag) {
        JsonElement f = e.getAsJsonObject().get(flag);
        return f != null && f.getAsBoolean() ? store(seedPicture) : null;
    }

    private static long epochMs(LocalDate day, String hhmm) {
        return day.atTime(LocalTime.parse(hhmm)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private UploadedFile store(byte[] bytes) {
        UploadedFile f = new UploadedFile();
        f.id = ++nextFile;
        f.reference = UUID.randomUUID().toString();
        files.put(f.reference, bytes);
        return f;
    }

    // ---- HTTP

    private Response serveHttp(IHTTPSession s) {
        try {
            Map<String, String> parts = new HashMap<>();
            Req q = null;
            String type = s.getHeaders().get("content-type");
            if (type != null && type.startsWith("multipart/")) {
                s.parseBody(parts);
            } else {
                String len = s.getHeaders().get("content-length");
                byte[] body = new byte[len == null ? 0 : Integer.parseInt(len.trim())];
                int n = 0;
                for (int r = 0; n < body.length && r >= 0; n += Math.max(r, 0)) {
                    r = s.getInputStream().read(body, n, body.length - n);
                }
                if (n > 0) q = gson.fromJson(new String(body, 0, n, StandardCharsets.UTF_8), Req.class);
            }
            String auth = s.getHeaders().get("authorization");
            String token = auth == null ? "" : auth.trim().replaceFirst("^\\S+\\s+", "");
            String path = s.getUri().replaceAll("^/+|/+$", "");
            Object answer;
            synchronized (this) {
                answer = route(s.getMethod().name(), path, q == null ? new Req() : q, parts, tokens.get(token));
                if (!(answer instanceof Response)) answer = json(Status.OK, gson.toJson(answer));
            }
            return (Response) answer;
        } catch (Fail f) {
            return error(f.status, f.getMessage());
        } catch (IOException | NanoHTTPD.ResponseException | JsonParseException | NumberFormatException e) {
            return error(Status.BAD_REQUEST, "bad request: " + e.getMessage());
        }
    }

    private Object route(String method, String path, Req q, Map<String, String> parts, Long caller) throws IOException {
        String[] p = path.split("/");
        String key = method + " " + (p[0].equals("files") && p.length == 2 ? "files/*"
                : path.replaceFirst("^(\\w+)/\\d{1,18}(?=/|$)", "$1/#"));
        if (key.equals("POST auth/qr")) return auth(ticketOf(q.qrText));
        if (key.equals("POST auth/signup")) return signUp(q);
        // Files are public, as on a file host: the app's image loader sends no token.
        if (key.equals("GET files/*")) {
            byte[] b = files.get(p[1]);
            check(b != null, Status.NOT_FOUND, "unknown file");
            return NanoHTTPD.newFixedLengthResponse(Status.OK, sniff(b), new ByteArrayInputStream(b), b.length);
        }
        Account me = caller == null ? null : accounts.get(caller);
        if (me == null) throw new Fail(Status.UNAUTHORIZED, "missing or unknown access token");
        long id = key.contains("#") ? Long.parseLong(p[1]) : 0;
        switch (key) {
            case "GET me":
                return user(me);
            case "PUT me":
                if (q.name != null) me.name = q.name;
                if (q.company != null) me.company = q.company;
                if (q.function != null) me.function = q.function;
                if (q.phone != null) me.phone = q.phone;
                if (q.linkedin != null) me.linkedin = q.linkedin;
                return user(me);
            case "POST me/picture":
                me.picture = upload(parts);
                return user(me);
            case "GET users": {
                List<UserResponse> all = new ArrayList<>();
                for (Account a : accounts.values()) all.add(fill(new UserResponse(), a));
                return page(all);
            }
            case "POST users/#/follow":
                check(find(accounts, id, "user") != me, Status.CONFLICT, "you cannot follow yourself");
                check(me.contacts.add(id), Status.CONFLICT, "already following");
                return user(me);
            case "DELETE users/#/follow":
                find(accounts, id, "user");
                check(me.contacts.remove(id), Status.CONFLICT, "not following");
                return user(me);
            case "GET events": {
                List<Event> all = new ArrayList<>(events.values());
                all.sort(Comparator.comparingLong((Event e) -> e.startDateTime).thenComparingLong(e -> e.id));
                return page(all);
            }
            case "POST events/#/attend": {
                Event e = find(events, id, "event");
                check(!me.attending.contains(id), Status.CONFLICT, "already attending");
                check(e.maxAtt <= 0 || e.currAtt < e.maxAtt, Status.CONFLICT, "event is full");
                e.currAtt++;
                me.attending.add(id);
                return user(me);
            }
            case "DELETE events/#/attend": {
                Event e = find(events, id, "event");
                check(me.attending.remove(id), Status.CONFLICT, "not attending");
                e.currAtt = Math.max(0, e.currAtt - 1);
                return user(me);
            }
            case "GET posts": {
                List<PostRec> all = new ArrayList<>(posts.values());
                all.sort(Comparator.comparingLong((PostRec r) -> r.createdAt).thenComparingLong(r -> r.id).reversed());
                List<Post> out = new ArrayList<>();
                for (PostRec r : all) out.add(post(r));
                return page(out);
            }
            case "POST posts": {
                PostRec r = new PostRec();
                r.id = ++nextPost;
                r.userId = me.id;
                r.title = nz(q.title);
                r.createdAt = System.currentTimeMillis();
                posts.put(r.id, r);
                return post(r);
            }
            case "POST posts/#/image": {
                PostRec r = find(posts, id, "post");
                check(r.userId == me.id, Status.FORBIDDEN, "not your post");
                r.image = upload(parts);
                return post(r);
            }
            case "DELETE posts/#":
                check(find(posts, id, "post").userId == me.id, Status.FORBIDDEN, "not your post");
                posts.remove(id);
                for (Account a : accounts.values()) a.likedPosts.remove(id);
                return NanoHTTPD.newFixedLengthResponse(Status.NO_CONTENT, null, "");
            case "POST posts/#/like": {
                PostRec r = find(posts, id, "post");
                check(me.likedPosts.add(id), Status.CONFLICT, "already liked");
                r.likes++;
                return post(r);
            }
            case "DELETE posts/#/like": {
                PostRec r = find(posts, id, "post");
                check(me.likedPosts.remove(id), Status.CONFLICT, "not liked");
                r.likes = Math.max(0, r.likes - 1);
                return post(r);
            }
            case "GET posts/#/comments": {
                List<Comment> out = new ArrayList<>();
                for (CommentRec c : find(posts, id, "post").comments) out.add(comment(c));
                return page(out);
            }
            case "POST comments": {
                CommentRec c = new CommentRec();
                c.id = ++nextComment;
                c.userId = me.id;
                c.comment = nz(q.comment);
                find(posts, q.postId == null ? 0 : q.postId, "post").comments.add(c);
                return comment(c);
            }
            case "POST messages":
                return message(me, find(accounts, q.userId == null ? 0 : q.userId, "user"), nz(q.body));
            default:
                throw new Fail(Status.NOT_FOUND, "no route " + method + " /" + path);
        }
    }

    private Ticket ticketOf(String qrText) {
        int at = qrText == null ? -1 : qrText.indexOf("check-in/");
        String number = at < 0 ? "" : qrText.substring(at + "check-in/".length()).split(",", 2)[0].trim();
        Ticket t = tickets.get(number.toUpperCase());
        check(t != null, Status.NOT_FOUND, "unknown ticket");
        return t;
    }

    private Account holder(Ticket t) {
        for (Account a : accounts.values()) if (a.ticketId.equalsIgnoreCase(t.ticketId)) return a;
        return null;
    }

    private QrAuthenticationResponse auth(Ticket t) {
        QrAuthenticationResponse r = new QrAuthenticationResponse();
        Account a = holder(t);
        r.profileMissing = a == null;
        r.ticket = t;
        if (a != null) {
            r.accessToken = UUID.randomUUID().toString();
            r.tokenType = "Bearer";
            r.user = user(a);
            tokens.put(r.accessToken, a.id);
        }
        return r;
    }

    private QrAuthenticationResponse signUp(Req q) {
        Ticket t = ticketOf(q.qrText);
        check(holder(t) == null, Status.CONFLICT, "ticket already registered");
        String email = q.email == null ? "" : q.email.trim();
        check(!email.isEmpty(), Status.BAD_REQUEST, "email missing");
        for (Account a : accounts.values()) {
            check(!a.email.toLowerCase().equals(email.toLowerCase()), Status.CONFLICT, "email already registered");
        }
        Account a = new Account();
        a.id = ++nextUser;
        a.ticketId = t.ticketId;
        a.name = nz(q.name);
        a.email = email;
        a.phone = nz(q.phone);
        a.company = nz(q.company);
        a.function = nz(q.function);
        a.linkedin = "";
        accounts.put(a.id, a);
        return auth(t);
    }

    private Message message(Account me, Account other, String body) {
        check(other != me, Status.CONFLICT, "you cannot message yourself");
        RoomRec room = null;
        for (RoomRec r : rooms) if (r.users.contains(me.id) && r.users.contains(other.id)) room = r;
        if (room == null) {
            room = new RoomRec();
            room.id = ++nextRoom;
            room.users.add(me.id);
            room.users.add(other.id);
            rooms.add(room);
        }
        Message m = new Message();
        m.id = ++nextMessage;
        m.body = body;
        m.sentBy = me.id;
        m.createdAt = System.currentTimeMillis();
        m.room = new Room();
        m.room.id = room.id;
        for (long u : room.users) m.room.users.add(fill(new UserResponse(), accounts.get(u)));
        Chat push = new Chat();
        push.type = "message";
        push.message = m;
        String text = gson.toJson(push);
        synchronized (sockets) {
            for (long u : room.users) {
                for (ChatSocket s : sockets.getOrDefault(u, new LinkedHashSet<ChatSocket>())) s.quietSend(text);
            }
        }
        return m;
    }

    private UploadedFile upload(Map<String, String> parts) throws IOException {
        String tmp = parts.get("file");
        check(tmp != null, Status.BAD_REQUEST, "multipart part \"file\" missing");
        return store(Files.readAllBytes(Paths.get(tmp)));
    }

    private static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    // ---- lookups and views

    private static <T> T find(Map<Long, T> map, long id, String what) {
        T t = map.get(id);
        check(t != null, Status.NOT_FOUND, "unknown " + what);
        return t;
    }

    private static <T extends UserResponse> T fill(T r, Account a) {
        r.id = a.id;
        r.picture = a.picture;
        r.name = a.name;
        r.function = a.function;
        r.company = a.company;
        r.email = a.email;
        r.linkedin = a.linkedin;
        return r;
    }

    private User user(Account a) {
        User u = fill(new User(), a);
        u.phone = a.phone;
        for (long id : a.contacts) u.contacts.add(fill(new UserResponse(), accounts.get(id)));
        for (long id : a.attending) u.attending.add(events.get(id));
        for (long id : a.likedPosts) u.likedPosts.add(post(posts.get(id)));
        return u;
    }

    private Post post(PostRec r) {
        Post p = new Post();
        p.id = r.id;
        p.title = r.title;
        p.user = fill(new UserResponse(), accounts.get(r.userId));
        p.image = r.image;
        p.likes = r.likes;
        p.comments = r.comments.size();
        p.createdAt = r.createdAt;
        return p;
    }

    private Comment comment(CommentRec c) {
        Comment out = new Comment();
        out.id = c.id;
        out.comment = c.comment;
        out.user = fill(new UserResponse(), accounts.get(c.userId));
        return out;
    }

    private static <T> Page<T> page(List<T> content) {
        Page<T> p = new Page<>();
        p.content = content;
        return p;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static void check(boolean ok, Status status, String error) {
        if (!ok) throw new Fail(status, error);
    }

    private Response error(Status status, String message) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("error", message);
        return json(status, gson.toJson(body));
    }

    private static Response json(Status status, String text) {
        return NanoHTTPD.newFixedLengthResponse(status, JSON, text);
    }

    private static byte[] read(InputStream in) {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- the server and the chat channel

    private class Http extends NanoWSD {
        Http(int port) {
            super(port);
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            return BackendServer.this.serveHttp(session);
        }

        @Override
        public Response serve(IHTTPSession session) {
            if (isWebsocketRequested(session) && !session.getUri().replaceAll("/+$", "").equals("/chat")) {
                return error(Status.NOT_FOUND, "no chat channel at " + session.getUri());
            }
            return super.serve(session);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new ChatSocket(handshake);
        }
    }

    private class ChatSocket extends NanoWSD.WebSocket {
        private Long userId;

        ChatSocket(IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            Chat in;
            try {
                in = gson.fromJson(frame.getTextPayload(), Chat.class);
            } catch (JsonParseException e) {
                return;
            }
            if (in == null || !"register".equals(in.type)) return;
            Chat out = new Chat();
            Long id = in.accessToken == null ? null : tokens.get(in.accessToken);
            if (id == null) {
                out.type = "error";
                out.error = "unknown token";
                quietSend(gson.toJson(out));
                byte[] reason = out.error.getBytes(StandardCharsets.UTF_8);
                try { // close code 4001, which NanoWSD's CloseCode cannot name
                    sendFrame(new WebSocketFrame(WebSocketFrame.OpCode.Close, true,
                            ByteBuffer.allocate(2 + reason.length).putShort((short) 4001).put(reason).array()));
                } catch (IOException ignored) {
                    // the client went away
                }
                return;
            }
            out.type = "registered";
            out.userId = id;
            synchronized (sockets) {
                if (userId != null) sockets.get(userId).remove(this);
                userId = id;
                sockets.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(this);
                quietSend(gson.toJson(out));
            }
        }

        void quietSend(String text) {
            try {
                send(text);
            } catch (IOException ignored) {
                // a broken channel is dropped when it closes
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            synchronized (sockets) {
                if (userId != null) sockets.get(userId).remove(this);
            }
        }

        @Override
        protected void onOpen() {
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }

    // ---- JSON shapes (the Gson field names of the app's models and payloads) and the kept records

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Status status;

        Fail(Status status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Every request body: the fields of QrAuth-, SignUp-, User-, Post-, Comment- and MessageRequest. */
    static class Req {
        String qrText, name, email, phone, company, function, linkedin, title, comment, body;
        Long postId, userId;
    }

    /** A chat channel frame: register (in), registered, error, message (out). */
    static class Chat { String type, accessToken, error; Long userId; Message message; }

    static class UploadedFile { long id; String reference; }

    static class Ticket { long id; String ticketId, orderId, name, email, phone, company, function; }

    static class Speaker {
        long id;
        UploadedFile picture;
        String firstName = "", lastName = "", title = "", details = "";
    }

    static class Location { long id; String name, details; UploadedFile picture; }

    static class Event {
        long id;
        String title, description, type;
        UploadedFile image;
        long startDateTime, endDateTime;
        Location location;
        int maxAtt, currAtt;
        List<Speaker> speakers = new ArrayList<>();
    }

    static class UserResponse { long id; UploadedFile picture; String name, function, company, email, linkedin; }

    static class User extends UserResponse {
        String phone;
        List<UserResponse> contacts = new ArrayList<>();
        List<Event> attending = new ArrayList<>();
        List<Post> likedPosts = new ArrayList<>();
    }

    static class Post {
        long id;
        String title;
        UserResponse user;
        UploadedFile image;
        int likes, comments;
        long createdAt;
    }

    static class Comment { long id; String comment; UserResponse user; }

    static class Room { long id; List<UserResponse> users = new ArrayList<>(); }

    static class Message { long id; String body; long sentBy, createdAt; Room room; }

    static class QrAuthenticationResponse {
        boolean profileMissing;
        Ticket ticket;
        String accessToken, tokenType;
        User user;
    }

    static class Page<T> { List<T> content; }

    /** A registered attendee as kept here, with the ids of contacts, attended events and liked posts. */
    static class Account {
        long id;
        String ticketId, name, function, company, email, phone, linkedin;
        UploadedFile picture;
        Set<Long> contacts = new LinkedHashSet<>(), attending = new LinkedHashSet<>();
        Set<Long> likedPosts = new LinkedHashSet<>();
    }

    static class PostRec {
        long id, userId, createdAt;
        String title;
        UploadedFile image;
        int likes;
        List<CommentRec> comments = new ArrayList<>();
    }

    static class CommentRec { long id, userId; String comment; }

    static class RoomRec { long id; List<Long> users = new ArrayList<>(); }
}

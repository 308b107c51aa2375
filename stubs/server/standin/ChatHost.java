// Stand-in for the chat service (com.elvetra.libs.chat): the HTTP addresses "online"
// (chat.service.example/v2/chat/online: users online per level, the version status from
// stubs/data/chat/version.properties and this stand-in's own websocket address) and "rating"
// (chat.example/v2/chat/rating: stores a rating of the partner a session was paired with), and the
// chat websocket server on 127.0.0.1:8080. The websocket server reads clients with the project's
// ChatEnvelope.parse and answers with ChatEnvelope.toJson: a join (110) gets 130 with a new session
// and waits until a client of the same level joins, then both get 140 with the other's profile;
// text (120) goes to both as 150; 116, binary frames and 117 go to the partner; a leave (125) sends
// 160 to the partner, a dropped connection 170; a reconnect (115) with the old session gets 145
// with a new session and the partner gets 147.
package standin;

import com.elvetra.libs.chat.protocol.ChatEnvelope;
import com.elvetra.libs.chat.protocol.ClientConversation;
import com.elvetra.libs.chat.protocol.ClientJoin;
import com.elvetra.libs.chat.protocol.ClientReconnect;
import com.elvetra.libs.chat.protocol.ServerConversation;
import com.elvetra.libs.chat.protocol.ServerPartnerReconnect;
import com.elvetra.libs.chat.protocol.ServerReconnect;
import com.elvetra.libs.chat.protocol.ServerStart;
import com.elvetra.libs.chat.protocol.ServerWaiting;
import com.elvetra.libs.chat.protocol.Signal;
import com.elvetra.libs.chat.entry.Condition;
import com.elvetra.libs.chat.entry.Profile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ChatHost extends WebSocketServer implements HttpHandler {
    public static final int PORT = 8080;
    /** The websocket address the "online" reply hands the app. */
    public static final String SERVER_URL = "ws://127.0.0.1:" + PORT + "/chat_v3/chat";

    private static ChatHost instance;

    static class Session {
        String id;
        WebSocket conn;
        Profile profile;
        Condition condition;
        Session partner;
    }

    private final Map<WebSocket, Session> byConn = new HashMap<WebSocket, Session>();
    private final Map<String, Session> byId = new HashMap<String, Session>();
    private final List<Session> waiting = new ArrayList<Session>();
    /** Each session ever paired, to its partner's user id (whom it may rate). */
    private final Map<String, Integer> partnerOf = new HashMap<String, Integer>();
    /** Ratings received, by the rated user's id. */
    private final Map<Integer, List<Integer>> ratings = new HashMap<Integer, List<Integer>>();

    /** The chat stand-in, its websocket server started on first use. */
    public static synchronized ChatHost get() {
        if (instance == null) {
            instance = new ChatHost();
            instance.setReuseAddr(true);
            instance.start();
        }
        return instance;
    }

    private ChatHost() {
        super(new InetSocketAddress("127.0.0.1", PORT));
    }

    // HTTP: online and rating

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String body = new String(readAll(in), StandardCharsets.UTF_8);
        Map<String, String> form = StandInServer.form(body);
        String path = exchange.getRequestURI().getPath();
        String reply;
        try {
            if (path.equals("/v2/chat/online"))
                reply = online(form).toString();
            else if (path.equals("/v2/chat/rating"))
                reply = rating(form).toString();
            else {
                StandInServer.send(exchange, 404, "text/plain", "not found: " + path);
                return;
            }
        } catch (Exception e) {
            reply = "{\"code\":400,\"message\":" + JSONObject.quote(e.toString()) + "}";
        }
        StandInServer.send(exchange, 200, "application/json", reply);
    }

    private synchronized JSONObject online(Map<String, String> form) throws Exception {
        int version = Integer.parseInt(form.get("version"));
        Properties versions = new Properties();
        InputStream in = new FileInputStream(new File(StandInServer.dataDir(), "chat/version.properties"));
        versions.load(in);
        in.close();
        int latest = Integer.parseInt(versions.getProperty("latest"));
        int minimum = Integer.parseInt(versions.getProperty("minimum"));
        int[] online = new int[4];
        for (Session s : byConn.values())
            if (s.condition.condition_level >= 1 && s.condition.condition_level <= 3)
                online[s.condition.condition_level]++;
        JSONObject data = new JSONObject()
                .put("level_1", online[1]).put("level_2", online[2]).put("level_3", online[3])
                .put("version", new JSONObject().put("status", version < minimum ? 1 : 0).put("lasted", latest))
                .put("server", SERVER_URL);
        return new JSONObject().put("code", 200).put("data", data);
    }

    private synchronized JSONObject rating(Map<String, String> form) throws Exception {
        int userId = Integer.parseInt(form.get("user_id"));
        int rating = Integer.parseInt(form.get("rating"));
        Integer partner = partnerOf.get(form.get("from_session_id"));
        if (rating < 1 || rating > 5 || partner == null || partner != userId)
            return new JSONObject().put("code", 400).put("message", "no chat with this user to rate");
        if (!ratings.containsKey(userId))
            ratings.put(userId, new ArrayList<Integer>());
        ratings.get(userId).add(rating);
        return new JSONObject().put("code", 200).put("data", new JSONObject()
                .put("user_id", userId).put("count", ratings.get(userId).size()));
    }

    /** The ratings stored for a user, in the order received. */
    public synchronized List<Integer> ratingsOf(int userId) {
        List<Integer> list = ratings.get(userId);
        return list == null ? new ArrayList<Integer>() : new ArrayList<Integer>(list);
    }

    /** Cuts a session's connection without a close frame, as a lost network would. */
    public synchronized void drop(String sessionId) {
        Session s = byId.get(sessionId);
        if (s != null && s.conn != null)
            s.conn.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
    }

    // websocket

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        ChatEnvelope envelope = ChatEnvelope.parse(text);
        if (envelope == null)
            return;
        Session s = byConn.get(conn);
        switch (envelope.type) {
            case 110:
                join(conn, (ClientJoin) envelope.getMessage());
                break;
            case 115:
                reconnect(conn, (ClientReconnect) envelope.getMessage());
                break;
            case 120:
                if (s != null && s.partner != null) {
                    String content = ((ClientConversation) envelope.getMessage()).messageContent;
                    ServerConversation out = new ServerConversation(content, s.id, System.currentTimeMillis());
                    send(s, 150, out);
                    send(s.partner, 150, out);
                }
                break;
            case 116:
            case 117:
                if (s != null && s.partner != null)
                    send(s.partner, envelope.type, new Signal());
                break;
            case 125:
                if (s != null) {
                    byConn.remove(conn);
                    forget(s);
                    if (s.partner != null) {
                        send(s.partner, 160, new Signal());
                        s.partner.partner = null;
                        if (s.partner.conn == null)
                            forget(s.partner);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void join(WebSocket conn, ClientJoin join) {
        Session s = new Session();
        s.id = UUID.randomUUID().toString();
        s.conn = conn;
        s.profile = join.profile;
        s.condition = join.condition;
        byConn.put(conn, s);
        byId.put(s.id, s);
        send(s, 130, new ServerWaiting(s.id, System.currentTimeMillis()));
        for (Session other : waiting) {
            if (other.condition.condition_level == s.condition.condition_level) {
                waiting.remove(other);
                s.partner = other;
                other.partner = s;
                partnerOf.put(s.id, other.profile.profile_userId);
                partnerOf.put(other.id, s.profile.profile_userId);
                send(other, 140, new ServerStart(s.id, s.profile));
                send(s, 140, new ServerStart(other.id, other.profile));
                return;
            }
        }
        waiting.add(s);
    }

    private void reconnect(WebSocket conn, ClientReconnect reconnect) {
        Session s = byId.get(reconnect.oldSession);
        if (s == null || s.conn != null) {
            conn.send(new ChatEnvelope(160, new Signal()).toJson());
            return;
        }
        byId.remove(s.id);
        s.id = UUID.randomUUID().toString();
        s.conn = conn;
        byId.put(s.id, s);
        byConn.put(conn, s);
        if (s.partner != null) {
            partnerOf.put(s.id, s.partner.profile.profile_userId);
            send(s.partner, 147, new ServerPartnerReconnect(s.id));
        }
        send(s, 145, new ServerReconnect(s.id));
    }

    private void forget(Session s) {
        waiting.remove(s);
        byId.remove(s.id);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer data) {
        Session s = byConn.get(conn);
        if (s != null && s.partner != null && s.partner.conn != null)
            s.partner.conn.send(data);
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = byConn.remove(conn);
        if (s == null)
            return;
        if (s.partner == null) {
            forget(s);
        } else {
            // kept, without a connection, for a reconnect (115)
            s.conn = null;
            send(s.partner, 170, new Signal());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }

    private static void send(Session to, int type, Object message) {
        if (to.conn != null && to.conn.isOpen())
            to.conn.send(new ChatEnvelope(type, message).toJson());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}

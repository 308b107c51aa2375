// Stand-in for the account API (ApiConfig.getBaseUrl(): https://api.vocab-service.example/v2),
// as entry_account.User calls it. E-mail accounts (passwords kept as salted SHA-256) and Facebook
// or Google accounts (by their social id); access tokens issued at sign-in and checked on every
// later call; uploaded avatars (served back under /v2/avatar/), coins and backups. The accounts
// start from stubs/data/accounts/users.json and are kept, with the uploads and backups, in files
// of a folder made for the run. Answers are {"status": 1, "data": ...} or
// {"status": 0, "code": ..., "message": ...}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AccountHost implements HttpHandler {
    private final File store;
    private final JSONObject accounts;
    private final Map<String, String> tokens = new HashMap<String, String>();

    AccountHost() throws IOException {
        try {
            store = Files.createTempDirectory("standin-accounts").toFile();
            accounts = new JSONObject();
            String seed = new String(Files.readAllBytes(new File(StandInServer.dataDir(), "accounts/users.json").toPath()),
                    StandardCharsets.UTF_8);
            JSONArray users = new JSONArray(seed);
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                setPassword(user, (String) user.remove("password"));
                add(user.put("type", 3));
            }
            save();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/v2/avatar/")) {
                StandInServer.serveFile(exchange, new File(store, "www"));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> q = StandInServer.query(exchange);
            boolean form = "POST".equals(exchange.getRequestMethod()) && !path.endsWith("/upload-avatar");
            if (form)
                q.putAll(StandInServer.form(new String(body, StandardCharsets.UTF_8)));
            JSONObject answer = answer(exchange, path, q, body);
            StandInServer.send(exchange, 200, "application/json", answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject answer(HttpExchange exchange, String path, Map<String, String> q, byte[] body)
            throws IOException, JSONException {
        if (path.equals("/v2/user/signup")) {
            String email = q.getOrDefault("email", "").trim().toLowerCase();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || q.getOrDefault("password", "").length() < 6)
                return error(400, "an e-mail and a password of 6 or more characters are needed");
            if (findEmail(email) != null)
                return error(409, "this e-mail already has an account");
            JSONObject user = new JSONObject().put("type", 3).put("email", email)
                    .put("fullname", q.getOrDefault("fullname", "")).put("language", q.getOrDefault("language", ""));
            setPassword(user, q.get("password"));
            return signIn(add(user));
        }
        if (path.equals("/v2/user/login")) {
            JSONObject user = findEmail(q.getOrDefault("email", "").trim().toLowerCase());
            if (user == null || !user.getString("password").equals(hash(user.getString("salt"), q.getOrDefault("password", ""))))
                return error(401, "wrong e-mail or password");
            return signIn(user);
        }
        if (path.equals("/v2/user/social")) {
            String type = q.getOrDefault("type", ""), socialId = q.getOrDefault("social_id", "");
            if (!(type.equals("1") || type.equals("2")) || socialId.isEmpty())
                return error(400, "a Facebook (1) or Google (2) account id is needed");
            JSONObject user = findSocial(Integer.parseInt(type), socialId);
            if (user == null)
                user = add(new JSONObject().put("type", Integer.parseInt(type)).put("social_id", socialId));
            // the profile as the social network gives it now
            for (String key : new String[]{"fullname", "email", "birthday", "location", "avatar", "language"})
                if (!q.getOrDefault(key, "").isEmpty() || !user.has(key))
                    user.put(key, q.getOrDefault(key, ""));
            user.put("gender", parseInt(q.get("gender"), user.optInt("gender", 2)))
                    .put("timezone", parseInt(q.get("timezone"), user.optInt("timezone")));
            save();
            return signIn(user);
        }
        JSONObject user = accounts.optJSONObject(tokens.getOrDefault(q.getOrDefault("access_token", ""), ""));
        if (user == null)
            return error(401, "not signed in");
        if (path.equals("/v2/user/logout")) {
            tokens.remove(q.get("access_token"));
            return new JSONObject().put("status", 1);
        }
        if (path.equals("/v2/user/upload-avatar")) {
            String name = user.getString("id") + "_" + System.currentTimeMillis() + ".png";
            byte[] image = filePart(exchange, body);
            if (image == null || image.length == 0)
                return error(400, "no file");
            File avatars = new File(store, "www/v2/avatar");
            avatars.mkdirs();
            Files.write(new File(avatars, name).toPath(), image);
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            user.put("avatar", "https://" + host + "/v2/avatar/" + name);
            save();
            return ok(new JSONObject().put("link", user.getString("avatar")));
        }
        if (path.equals("/v2/user/post-coin")) {
            int coins = parseInt(q.get("coin"), -1);
            if (coins < 0)
                return error(400, "coin must be 0 or more");
            user.put("coin", user.optInt("coin") + coins);
            save();
            return ok(new JSONObject().put("coin", user.getInt("coin")));
        }
        File backup = new File(store, "backups/" + user.getString("id") + "/"
                + q.getOrDefault("app_id", "").replaceAll("[^A-Za-z0-9._]", "_") + ".json");
        if (path.equals("/v2/backup/post-data")) {
            if (q.getOrDefault("app_id", "").isEmpty() || q.getOrDefault("data", "").isEmpty())
                return error(400, "app_id and data are needed");
            backup.getParentFile().mkdirs();
            JSONObject saved = new JSONObject().put("app_id", q.get("app_id")).put("version", q.getOrDefault("version", ""))
                    .put("data", q.get("data")).put("time", System.currentTimeMillis());
            Files.write(backup.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("status", 1);
        }
        if (path.equals("/v2/backup/get-data")) {
            if (!backup.isFile())
                return ok(JSONObject.NULL);
            return ok(new JSONObject(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8)));
        }
        return error(404, "no such address");
    }

    /** A new token for the user, and the user as the client reads it. */
    private JSONObject signIn(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.getString("id"));
        JSONObject shown = new JSONObject(user.toString());
        shown.remove("password");
        shown.remove("salt");
        return ok(new JSONObject().put("access_token", token).put("user", shown));
    }

    private JSONObject add(JSONObject user) throws IOException, JSONException {
        String id = String.valueOf(accounts.length() + 1);
        accounts.put(id, user.put("id", id));
        save();
        return user;
    }

    private JSONObject findEmail(String email) throws JSONException {
        for (Iterator<String> ids = accounts.keys(); ids.hasNext();) {
            JSONObject user = accounts.getJSONObject(ids.next());
            if (user.getInt("type") == 3 && user.getString("email").equals(email))
                return user;
        }
        return null;
    }

    private JSONObject findSocial(int type, String socialId) throws JSONException {
        for (Iterator<String> ids = accounts.keys(); ids.hasNext();) {
            JSONObject user = accounts.getJSONObject(ids.next());
            if (user.getInt("type") == type && socialId.equals(user.optString("social_id")))
                return user;
        }
        return null;
    }

    private void save() throws IOException {
        Files.write(new File(store, "accounts.json").toPath(), accounts.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void setPassword(JSONObject user, String password) throws JSONException {
        String salt = UUID.randomUUID().toString();
        user.put("salt", salt).put("password", hash(salt, password));
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes of the multipart/form-data part named "file", or null. */
    private static byte[] filePart(HttpExchange exchange, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find())
            return null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0 && part.substring(0, headerEnd).contains("name=\"file\"") && part.endsWith("\r\n"))
                return part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static int parseInt(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", 1).put("data", data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("status", 0).put("code", code).put("message", message);
    }
}

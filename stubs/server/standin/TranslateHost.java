// Stand-in for the translate server (R.string.root_trans) and the sentence translator that
// R.string.g_api names: both translate from the dictionaries stubs/data/dictionary/<from>_<to>.txt
// ("word<TAB>meaning" per line), a sentence word by word.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Translates only from a local tab-separated dictionary, so it does far less than a real
 * translation service. Each known word is swapped in place, while unknown words and the word order
 * stay as they are. The key it checks is computed again from dictionary/key.txt on every request.
 */
class TranslateHost implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> q = StandInServer.query(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v1/translate/get-translate")) {
            String[] pair = q.getOrDefault("language", "").split("_", 2);
            String result = pair.length < 2 ? null : translate(q.get("text"), pair[0], pair[1]);
            JSONObject answer = new JSONObject();
            if (!key().equals(q.get("key"))) {
                answer.put("status", 0).put("code", 403).put("data", "");
            } else if (result == null) {
                answer.put("status", 0).put("code", 404).put("data", "");
            } else {
                answer.put("status", 1).put("code", 200).put("data", result);
            }
            StandInServer.send(exchange, 200, "application/json", answer.toString());
        } else if (path.equals("/translate_a/single")) {
            String result = translate(q.get("q"), q.get("sl"), q.get("tl"));
            if (result == null) {
                StandInServer.send(exchange, 200, "application/json", "[null,null,\"" + q.get("sl") + "\"]");
                return;
            }
            JSONArray sentence = new JSONArray().put(result).put(q.get("q"));
            JSONArray body = new JSONArray().put(new JSONArray().put(sentence)).put(JSONObject.NULL).put(q.get("sl"));
            StandInServer.send(exchange, 200, "application/json", body.toString());
        } else {
            StandInServer.send(exchange, 404, "text/plain", "no such address");
        }
    }

    /** The key a client must send: md5("Translate" + R.string.k_m5). */
    static String key() throws IOException {
        String secret = new String(Files.readAllBytes(new File(StandInServer.dataDir(), "dictionary/key.txt").toPath()),
                StandardCharsets.UTF_8).trim();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(("Translate" + secret).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The text's translation, word by word; null when no word of it is known. */
    static String translate(String text, String from, String to) throws IOException {
        if (text == null || text.trim().isEmpty() || from == null || to == null)
            return null;
        Map<String, String> dictionary = dictionary(from, to);
        StringBuilder out = new StringBuilder();
        boolean found = false;
        for (String token : text.trim().split("\\s+")) {
            String word = token.replaceAll("^[^\\p{L}\\p{N}']+|[^\\p{L}\\p{N}']+$", "");
            String meaning = dictionary.get(word.toLowerCase(Locale.ROOT));
            if (meaning != null)
                found = true;
            if (out.length() > 0)
                out.append(' ');
            out.append(meaning == null ? token : token.replace(word, meaning));
        }
        return found ? out.toString() : null;
    }

    private static Map<String, String> dictionary(String from, String to) throws IOException {
        Map<String, String> dictionary = new HashMap<String, String>();
        File file = new File(StandInServer.dataDir(), "dictionary/" + from + "_" + to + ".txt");
        if (!file.isFile())
            return dictionary;
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] cells = line.split("\t", 2);
            if (cells.length == 2)
                dictionary.put(cells[0].trim().toLowerCase(Locale.ROOT), cells[1].trim());
        }
        return dictionary;
    }
}

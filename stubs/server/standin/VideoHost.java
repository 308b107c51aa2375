// Stand-in for the video server that WebserviceTask calls (messages 4 and 5, video.app.example):
// /v1/category answers the categories of stubs/data/video/categories.json, each with the number
// of its videos; /v1/video?categoryId=<id> answers that category's videos from
// stubs/data/video/videos.json; any other path serves the files (the videos) under
// stubs/data/www/video.app.example/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class VideoHost implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/v1/category")) {
                JSONArray categories = items("categories.json");
                JSONArray videos = items("videos.json");
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);
                    category.put("total_video", inCategory(videos, category.getString("id")).length());
                }
                send(exchange, categories);
            } else if (path.equals("/v1/video")) {
                String id = StandInServer.query(exchange).get("categoryId");
                send(exchange, inCategory(items("videos.json"), id == null ? "" : id));
            } else {
                StandInServer.serveFile(exchange, new File(StandInServer.dataDir(), "www/video.app.example"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONArray items(String file) throws IOException, JSONException {
        byte[] bytes = Files.readAllBytes(new File(StandInServer.dataDir(), "video/" + file).toPath());
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONObject("data").getJSONArray("items");
    }

    private static JSONArray inCategory(JSONArray videos, String categoryId) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < videos.length(); i++)
            if (videos.getJSONObject(i).getString("category_id").equals(categoryId))
                found.put(videos.getJSONObject(i));
        return found;
    }

    private static void send(HttpExchange exchange, JSONArray items) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("data", new JSONObject().put("items", items));
        StandInServer.send(exchange, 200, "application/json", body.toString());
    }
}

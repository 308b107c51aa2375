// Stand-in for the lesson server (the address hidden in LessonListFragment.encodedPrefix, which
// Host points at http://bbc-lessons.example/lessons/): /lessons/<categoryId>/<year> answers
// {"data":[lesson, ...]} with that category's lessons of that year from stubs/data/lessons/lessons.json,
// or 404 with no body when there are none. The lessons' lyric, html, image and audio links point
// at bbc-media.example, which serves the files under stubs/data/www/bbc-media.example/.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class LessonHost implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // "", "lessons", category, year
        if (parts.length != 4 || !parts[1].equals("lessons")) {
            StandInServer.send(exchange, 404, "text/plain", "");
            return;
        }
        File file = new File(StandInServer.dataDir(), "lessons/lessons.json");
        JsonArray all = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        JsonArray data = new JsonArray();
        for (JsonElement element : all) {
            JsonObject lesson = element.getAsJsonObject();
            if (lesson.get("category").getAsString().equals(parts[2]) && lesson.get("year").getAsString().equals(parts[3]))
                data.add(lesson);
        }
        if (data.size() == 0) {
            StandInServer.send(exchange, 404, "text/plain", "");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }
}

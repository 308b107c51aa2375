// Stand-in for the word-picture address of WordEntryPractice (audio.dictionary.example,
// /v1/word/view-image?word=<word>&kid=0|1&w=<width>): a placeholder PNG for each word, a plain
// colour of its own (the same word always gets the same colour), w wide (300 when not given)
// and 3/4 as high; a lighter shade for kid=1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

class WordPictureHost implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandInServer.query(exchange);
        String word = q.get("word") == null ? "" : q.get("word").trim().toLowerCase(Locale.ROOT);
        if (!exchange.getRequestURI().getPath().equals("/v1/word/view-image") || word.isEmpty()) {
            StandInServer.send(exchange, 404, "text/plain", "no picture");
            return;
        }
        int width = 300;
        try {
            width = Math.max(1, Math.min(1000, Integer.parseInt(q.get("w"))));
        } catch (NumberFormatException e) {
            // no or bad width: the default
        }
        float hue = (word.hashCode() & 0xffff) / 65536f;
        int rgb = Color.HSBtoRGB(hue, "1".equals(q.get("kid")) ? 0.3f : 0.6f, 0.85f);
        BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        StandInServer.send(exchange, 200, "image/png", png.toByteArray());
    }
}

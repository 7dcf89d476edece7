// stand-in for the image host that ScreenCapIT uploads to (imagehost.example): java stubs/ImageHost.java PORT DIR
// takes the app's POST (deflate, URL-encoding, Base64 undone), stores a PNG in DIR and answers its link; serves it back on GET
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.InflaterInputStream;
import javax.imageio.ImageIO;

public class ImageHost {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path dir = Files.createDirectories(Path.of(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			if (ex.getRequestMethod().equals("POST")) {
				String answer;
				try {
					String body = new String(new InflaterInputStream(ex.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8);
					byte[] image = Base64.getMimeDecoder().decode(URLDecoder.decode(body, "UTF-8"));
					boolean png = image.length > 8 && new String(image, 1, 3, StandardCharsets.ISO_8859_1).equals("PNG");
					if (!png || ImageIO.read(new ByteArrayInputStream(image)) == null) {
						throw new IOException("not a PNG image");
					}
					Path file = Files.createTempFile(dir, "cap", ".png");
					Files.write(file, image);
					answer = "http://127.0.0.1:" + port + "/" + file.getFileName();
				} catch (Exception e) {
					answer = "upload refused: " + e.getMessage();
				}
				send(ex, 200, (answer + "\n").getBytes(StandardCharsets.UTF_8));
				return;
			}
			Path file = dir.resolve(Path.of(ex.getRequestURI().getPath()).getFileName().toString());
			if (Files.isRegularFile(file)) {
				ex.getResponseHeaders().set("Content-Type", "image/png");
				send(ex, 200, Files.readAllBytes(file));
			} else {
				send(ex, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("image host on http://127.0.0.1:" + port + "/, storing in " + dir);
	}

	static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}

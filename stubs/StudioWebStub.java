// Stand-in for the app's web server, https://studio-web.example, which can't be had here; written
// from the plugin's calls alone. It serves one folder over HTTPS on 127.0.0.1:443 with the key and
// certificate in javax.net.ssl.keyStore: GET and HEAD answer the file at the request path (query
// left off), 404 when there is none; a POST under /api/ answers a JSON echo of what it got, and one
// under /api/access/ also sets a session cookie (the sign-in stand-in). Start it as
// java -Djavax.net.ssl.keyStore=target/studio-web.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/StudioWebStub.java <folder>
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class StudioWebStub {
  private static final Map<String, String> TYPES = Map.of("json", "application/json", "html", "text/html",
    "js", "text/javascript", "txt", "text/plain", "csv", "text/csv");

  public static HttpsServer start(Path folder) throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", exchange -> {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      Path file = folder.resolve(path.substring(1));
      Headers request = exchange.getRequestHeaders();
      int status = 200;
      String type = TYPES.getOrDefault(path.replaceAll(".*[/.]", ""), "application/octet-stream");
      byte[] body;
      if (method.equals("POST") && path.startsWith("/api/")) {
        if (path.startsWith("/api/access/")) {
          exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
        }
        type = TYPES.get("json");
        body = ("{\"method\":" + json(method) + ",\"path\":" + json(path)
          + ",\"body\":" + json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
          + ",\"cookie\":" + json(request.getFirst("Cookie")) + ",\"origin\":" + json(request.getFirst("Origin"))
          + ",\"client\":" + json(request.getFirst("x-studio-client")) + "}").getBytes(StandardCharsets.UTF_8);
      } else if ((method.equals("GET") || method.equals("HEAD")) && Files.isRegularFile(file)) {
        body = Files.readAllBytes(file);
      } else {
        status = 404;
        type = TYPES.get("txt");
        body = "Not found".getBytes(StandardCharsets.UTF_8);
      }
      exchange.getResponseHeaders().set("Content-Type", type);
      boolean empty = method.equals("HEAD") || body.length == 0;
      exchange.sendResponseHeaders(status, empty ? -1 : body.length);
      try (OutputStream output = exchange.getResponseBody()) {
        if (!empty) output.write(body);
      }
    });
    server.start();
    return server;
  }

  private static String json(String value) {
    if (value == null) return "null";
    StringBuilder builder = new StringBuilder("\"");
    for (char character : value.toCharArray()) {
      if (character == '"' || character == '\\') builder.append('\\').append(character);
      else if (character < ' ') builder.append(String.format("\\u%04x", (int) character));
      else builder.append(character);
    }
    return builder.append('"').toString();
  }

  public static void main(String[] args) throws Exception {
    start(Path.of(args[0]));
    System.out.println("Serving " + args[0] + " on https://127.0.0.1:443");
  }
}

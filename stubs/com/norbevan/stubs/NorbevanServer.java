// Stand-in for the Norbevan server, which can't be had here: a small JDK HttpServer on a free local port for the calls
// that NorbevanAccessor makes. It refuses a request without a bearer token (401); it keeps each request that it takes
// in its folder, one file a request (the request line, the token and region headers, a blank line, then the body), and
// answers 200.
package com.norbevan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NorbevanServer implements Closeable {

  private final HttpServer server;
  private final File folder;
  private final AtomicInteger requestCount = new AtomicInteger();

  public NorbevanServer(File folder) throws IOException {
    this.folder = folder;
    folder.mkdirs();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String getUrl() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  /** What the server took, one entry a request, in the order they came. */
  public List<String> getRequests() {
    File[] files = folder.listFiles();
    Arrays.sort(files);
    List<String> requests = new ArrayList<>();
    try {
      for (File file : files) {
        requests.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return requests;
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !authorization.matches("Bearer \\S+")) {
      answer(exchange, 401, "{\"error\":\"unauthorized\"}");
      return;
    }
    String path = exchange.getRequestURI().getPath();
    String record = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" +
      "Authorization: " + authorization + "\n" +
      "Data-Center-Region: " + exchange.getRequestHeaders().getFirst("Data-Center-Region") + "\n\n";
    File file = new File(folder, String.format("%04d%s", requestCount.incrementAndGet(), path.replace('/', '-')));
    try (OutputStream out = Files.newOutputStream(file.toPath())) {
      out.write(record.getBytes(StandardCharsets.UTF_8));
      out.write(body);
    }
    answer(exchange, 200, "{\"status\":\"ok\"}");
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}

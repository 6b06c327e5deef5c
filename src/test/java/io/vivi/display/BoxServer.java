package io.vivi.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The box server stand-in of stubs/box-server, on a free port on 127.0.0.1. */
public class BoxServer implements AutoCloseable {
  public final String url;
  /** Each event a display sent, as the JSON line the server printed. */
  public final List<String> received = new CopyOnWriteArrayList<>();
  private final Process process;
  private final Writer stdin;

  public BoxServer() throws IOException {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    ProcessBuilder builder =
        new ProcessBuilder("node", "server.js").directory(new File("stubs/box-server"));
    builder.environment().put("PORT", String.valueOf(port));
    process = builder.start();
    stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    // the server says on stderr when it listens
    new BufferedReader(new InputStreamReader(process.getErrorStream())).readLine();
    Thread reader = new Thread(() -> {
      try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        for (String line; (line = out.readLine()) != null; ) {
          received.add(line);
        }
      } catch (IOException e) {
        // the server stopped
      }
    });
    reader.setDaemon(true);
    reader.start();
    url = "http://127.0.0.1:" + port;
  }

  /** Emits the event with the JSON data to every connected display. */
  public void send(String event, String data) throws IOException {
    stdin.write("{\"event\":\"" + event + "\",\"data\":" + data + "}\n");
    stdin.flush();
  }

  /** Waits, running the app's main looper, for an event that holds the text. */
  public String await(String part) {
    AppHost.idleUntil(() -> received.stream().anyMatch(line -> line.contains(part)), 15000);
    return received.stream().filter(line -> line.contains(part)).findFirst().get();
  }

  @Override
  public void close() {
    process.destroy();
  }
}

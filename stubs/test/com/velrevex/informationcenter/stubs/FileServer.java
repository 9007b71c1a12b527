// Stand-in for the information-center server: serves GET /api/files/{id}/content from a folder,
// where the document is the file {id}.<ext>; 401 without the right bearer token, 404 for an
// unknown id. Run it by itself: java stubs/test/com/velrevex/informationcenter/stubs/FileServer.java <folder> <token> <port>
package com.velrevex.informationcenter.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileServer {
  public static HttpServer start(File folder, String token, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/files/", x -> {
      String[] path = x.getRequestURI().getPath().split("/");
      File[] found = path.length == 5 && path[4].equals("content")
          ? folder.listFiles((dir, name) -> name.startsWith(path[3] + ".") && name.indexOf('.', path[3].length() + 1) < 0)
          : null;
      int code = !("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization")) ? 401
          : found == null || found.length == 0 ? 404 : 200;
      byte[] body = code == 200 ? Files.readAllBytes(found[0].toPath())
          : (code == 401 ? "Unauthorized" : "Not found").getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(code, body.length);
      try (OutputStream o = x.getResponseBody()) { o.write(body); }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(new File(args[0]), args[1], Integer.parseInt(args[2]));
    System.out.println("Serving " + args[0] + " on http://localhost:" + server.getAddress().getPort());
  }
}

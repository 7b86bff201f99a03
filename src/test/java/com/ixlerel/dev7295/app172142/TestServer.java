/*
 * Serves fixed responses from an HttpServer on a port the system picks, and url builds addresses
 * with that real port. Tests steer the slow download through the two latches, swap the status page
 * by assigning statusPage from their own thread, and read statusRequests afterwards. stop releases
 * the slow handler before shutting down.
 */
package com.ixlerel.dev7295.app172142;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on loopback: an audio file, a slow one that sends its rest once released, one
 * that breaks off, an HTML page, and a stream server's status page 7.html (404 while statusPage is
 * null).
 */
final class TestServer {

  static final int SONG_BYTES = 3 * 1024 * 1024;
  /**
   * Counted down once the slow handler has flushed its first 1000 bytes, so a test can wait until
   * a download is under way.
   */
  final CountDownLatch slowRequested = new CountDownLatch(1);
  final CountDownLatch slowRelease = new CountDownLatch(1);
  final AtomicInteger statusRequests = new AtomicInteger();
  volatile String statusPage;
  private final HttpServer server;

  TestServer() throws IOException {
    // Port 0 asks the system for a free port; backlog 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", new byte[SONG_BYTES]));
    server.createContext("/page", exchange -> reply(exchange, "text/html", "<html></html>".getBytes("UTF-8")));
    server.createContext("/slow.mp3", exchange -> {
      // The full 3,145,728-byte length is declared up front, so the client expects the whole song
      // while only 1000 bytes have arrived.
      exchange.sendResponseHeaders(200, SONG_BYTES);
      OutputStream out = exchange.getResponseBody();
      out.write(new byte[1000]);
      out.flush();
      slowRequested.countDown();
      try {
        // Waits at most ten seconds and ignores whether it timed out, so the remaining bytes are
        // sent either way.
        slowRelease.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      out.write(new byte[SONG_BYTES - 1000]);
      out.close();
    });
    server.createContext("/broken.mp3", exchange -> {
      // Announces 1000 bytes but writes only 500 before closing, so the client gets a body cut
      // short.
      exchange.sendResponseHeaders(200, 1000);
      exchange.getResponseBody().write(new byte[500]);
      exchange.close();
    });
    server.createContext("/7.html", exchange -> {
      statusRequests.incrementAndGet();
      if (statusPage == null) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
      } else {
        reply(exchange, "text/html", statusPage.getBytes("UTF-8"));
      }
    });
    server.start();
  }

  private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  void stop() {
    // Releasing first lets a handler blocked in await finish instead of stalling shutdown.
    slowRelease.countDown();
    server.stop(0);
  }
}

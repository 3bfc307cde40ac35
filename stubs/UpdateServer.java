/*
 * Stand-in for the release server https://updates.example, which can't be had here. It serves
 * over HTTPS on 127.0.0.1, from the release APK it is given:
 *   GET /downloads/app-android.json  {versionName, versionCode, applicationId, sha256, sizeBytes},
 *                                    read from the APK (its manifest through aapt, its bytes)
 *   GET /downloads/app-android.apk   the APK's bytes
 * and 404 for anything else. stubs/make-release.sh makes the TLS key and the APKs.
 *
 * Run: java stubs/UpdateServer.java <apk> [keystore.p12, default target/stub/tls.p12] [port, default 443]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
  public static final String PASSWORD = "seltarel";
  private static final Pattern PACKAGE = Pattern.compile(
      "package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'");

  private final Path apk;

  public UpdateServer(Path apk) {
    this.apk = apk;
  }

  public static void main(String[] args) throws Exception {
    new UpdateServer(Path.of(args[0])).start(Path.of(args.length > 1 ? args[1] : "target/stub/tls.p12"),
        args.length > 2 ? Integer.parseInt(args[2]) : 443);
    System.out.println("Serving " + args[0] + " as https://updates.example/downloads/");
  }

  public HttpsServer start(Path keystore, int port) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(keystore)) {
      keys.load(input, PASSWORD.toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) {
    try {
      String path = exchange.getRequestURI().getPath();
      byte[] body = "/downloads/app-android.json".equals(path) ? metadata().getBytes(StandardCharsets.UTF_8)
          : "/downloads/app-android.apk".equals(path) ? Files.readAllBytes(apk) : null;
      if (body == null) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
    } catch (Exception error) {
      try {
        exchange.sendResponseHeaders(500, -1);
      } catch (Exception ignored) {
        // The headers were already sent.
      }
    } finally {
      exchange.close();
    }
  }

  /** The release metadata of the APK, as the release server publishes it. */
  public String metadata() throws Exception {
    Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.toString()).start();
    String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    Matcher manifest = PACKAGE.matcher(badging);
    if (aapt.waitFor() != 0 || !manifest.find()) {
      throw new IllegalStateException("Not an APK: " + apk);
    }
    byte[] bytes = Files.readAllBytes(apk);
    return String.format("{\"versionName\":\"%s\",\"versionCode\":%s,\"applicationId\":\"%s\","
            + "\"sha256\":\"%s\",\"sizeBytes\":%d}", manifest.group(3), manifest.group(2), manifest.group(1),
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)), bytes.length);
  }
}

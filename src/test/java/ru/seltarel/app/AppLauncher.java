/*
 * Runs MainActivity once as a manual driver and prints what happens. It starts the HTTPS update
 * server on port 443, gives the installed app the release certificate, sets the install grant, and
 * reports the registered plugins and the splash state before and after a simulated first paint.
 * Then it replays the bridge messages from the file named by the messages property and prints each
 * reply and any new listener events. Last it prints the posted notifications, the print jobs and
 * the started activities. Every wait also answers a shown permission dialog from the grant
 * property.
 */
package ru.seltarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import stubs.UpdateServer;

/**
 * The start: MainActivity in the Robolectric host, with the release server's stand-in
 * (stubs/UpdateServer.java serving target/stub/seltarel-19.apk) and the web app's part played by
 * the bridge messages in a file, one JSON message a line as window.androidBridge.postMessage sends
 * them. Not part of the test run:
 *   mvn -q test -Dtest=AppLauncher -Dmessages=FILE [-Dgrant=RECORD_AUDIO,POST_NOTIFICATIONS,REQUEST_INSTALL_PACKAGES]
 * grant names what the user allows when asked; REQUEST_INSTALL_PACKAGES is the "install unknown
 * apps" setting.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  /**
   * Short permission names split on commas; with no grant property the list holds one empty
   * string, which no permission name equals, so every dialog is denied.
   */
  private final List<String> grant = Arrays.asList(System.getProperty("grant", "").split(","));
  private WebApp app;

  @Test
  public void start() throws Exception {
    Path stub = WebApp.STUB;
    // The server starts before the activity so update calls made while replaying messages reach
    // it; the finally block stops it even when a message fails.
    HttpsServer server = new UpdateServer(stub.resolve("seltarel-19.apk")).start(stub.resolve("tls.p12"), 443);
    try {
      app = new WebApp();
      app.installedAppSignedByReleaseKey();
      // The install-unknown-apps setting is fixed once, before any message, from the grant list.
      shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(grant.contains("REQUEST_INSTALL_PACKAGES"));
      System.out.printf("Started MainActivity: bridge with %s; WebView background #%08X%n",
          Stream.of("SeltarelMicrophone", "SeltarelNotifications", "SeltarelPrint", "SeltarelAppUpdate")
              .filter(plugin -> app.activity.getBridge().getPlugin(plugin) != null).toList(),
          shadowOf(app.webView).getBackgroundColor());
      // The activity asks for the microphone at start, so that first dialog is answered before the
      // paint is simulated.
      answerDialog();
      System.out.println("Splash screen kept while the WebView has not painted: " + app.splashShown());
      // Simulates the WebView's first visible commit; the idle then runs the paint callback posted
      // on the main looper, which is what lets the splash go.
      shadowOf(app.webView).getWebViewClient().onPageCommitVisible(app.webView, "https://localhost/");
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("Page painted; splash screen kept: " + app.splashShown());

      // Maps each listener's callbackId to how many of its events are already printed, so each
      // later message prints only the new ones.
      Map<String, Integer> listeners = new HashMap<>();
      for (String line : Files.readAllLines(Path.of(System.getProperty("messages")))) {
        if (line.isBlank()) {
          continue;
        }
        JSONObject message = new JSONObject(line);
        String callbackId = message.getString("callbackId");
        System.out.println("> " + line);
        app.post(line);
        // An addListener call gets no single reply to wait for; its events arrive as replies under
        // the same callbackId and are printed after later messages.
        if ("addListener".equals(message.getString("methodName"))) {
          listeners.put(callbackId, 0);
          continue;
        }
        // Answering dialogs inside the wait lets a call that opens a permission dialog reach its
        // reply; without it the wait would run to its 30 s limit and throw.
        JSONObject reply = WebApp.await(() -> {
          answerDialog();
          return app.replies(callbackId).stream().findFirst().orElse(null);
        });
        // Prints only the events past the stored count and stores the new count: with 3 events
        // recorded and 1 shown, events 2 and 3 are printed and 3 is kept.
        listeners.replaceAll((listener, shown) -> {
          List<JSONObject> events = app.replies(listener);
          events.subList(shown, events.size()).forEach(event -> System.out.println("  event " + event.opt("data")));
          return events.size();
        });
        System.out.println("< " + (reply.getBoolean("success") ? "ok " + reply.opt("data") : "error " + reply.opt("error")));
      }

      for (Notification shown : shadowOf(app.activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
        System.out.printf("Notification on %s: %s / %s%n", shown.getChannelId(),
            shown.extras.getCharSequence(Notification.EXTRA_TITLE), shown.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
      System.out.println("Print jobs: " + HostShadows.PrintService.jobs);
      // Drains every intent the activity started, such as an installer or the unknown-apps
      // settings screen, in the order they were started.
      for (Intent started; (started = shadowOf(app.activity).getNextStartedActivity()) != null; ) {
        System.out.println("Started activity: " + started.getAction() + " " + started.getData());
      }
    } finally {
      server.stop(0);
    }
  }

  /** Answers a permission dialog as the user does: allows what grant names. */
  private void answerDialog() {
    PermissionsRequest request = app.pendingPermissions();
    if (request != null) {
      // The dialog is allowed only if every requested permission's part after the last dot is in
      // grant, so android.permission.POST_NOTIFICATIONS needs POST_NOTIFICATIONS; a dialog that
      // asks two permissions with one named is denied as a whole.
      boolean allow = Arrays.stream(request.requestedPermissions)
          .allMatch(permission -> grant.contains(permission.substring(permission.lastIndexOf('.') + 1)));
      System.out.println("Permission dialog " + Arrays.toString(request.requestedPermissions) + " (request "
          + request.requestCode + "): user " + (allow ? "allows" : "denies"));
      app.answer(request, allow);
    }
  }
}

/*
 * Drives MainActivity from the test side of the bridge. post formats a Capacitor message and hands
 * it to the androidBridge JavaScript interface; replies are read back from the scripts
 * PaintingWebView recorded, picking each window.Capacitor.fromNative payload by callbackId.
 * Because plugin methods answer from a background thread, reply and answerPermissions poll through
 * await, which idles the main looper between tries. Permission dialogs are tracked by remembering
 * the last answered request, so a call must first open its dialog before the test answers it.
 */
package ru.seltarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

import stubs.UpdateServer;

/**
 * Starts MainActivity in the Robolectric host and plays the web app's side of the Capacitor
 * bridge (messages as window.androidBridge.postMessage sends them) and the user's answers to
 * permission dialogs.
 */
final class WebApp {
  /**
   * A relative path, so the tests must run from the folder that holds target/stub.
   */
  static final Path STUB = Path.of("target/stub");
  /**
   * Replies are parsed by cutting this prefix and the closing parenthesis off each matching
   * script.
   */
  private static final String REPLY = "window.Capacitor.fromNative(";

  final MainActivity activity;
  final WebView webView;
  private final HostShadows.PaintingWebView webViewHost;
  /**
   * Starts at 0, so the first call gets callbackId "1"; ids are unique only within one WebApp.
   */
  private int lastCallbackId;
  /**
   * The request last answered, kept so the same request is never reported as pending twice.
   */
  private PermissionsRequest answered;

  WebApp() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "140.0.7339.0";
    // Set before the activity is built, so a current WebView package is in place while it starts.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    webViewHost = Shadow.extract(webView);
  }

  /** True while the splash screen holds back the first draw. */
  boolean splashShown() {
    // dispatchOnPreDraw returns true when a listener cancels the draw, which the splash does for
    // as long as it is kept.
    return activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
  }

  /** Posts a plugin call; returns its callbackId. */
  String post(String pluginId, String methodName, String options) {
    // Pre-increment gives each call a fresh id that the reply will carry back.
    String callbackId = String.valueOf(++lastCallbackId);
    // The options text is inserted as it stands, so it must be a JSON object such as {}.
    post(String.format("{\"type\":\"message\",\"callbackId\":\"%s\",\"pluginId\":\"%s\",\"methodName\":\"%s\","
        + "\"options\":%s}", callbackId, pluginId, methodName, options));
    return callbackId;
  }

  /** Posts a bridge message as window.androidBridge.postMessage does. */
  void post(String message) {
    ((MessageHandler) webViewHost.getJavascriptInterface("androidBridge")).postMessage(message);
  }

  JSONObject call(String pluginId, String methodName, String options) {
    return reply(post(pluginId, methodName, options));
  }

  JSONObject reply(String callbackId) {
    // Waits up to 30 s for the first reply carrying this callbackId.
    return await(() -> replies(callbackId).stream().findFirst().orElse(null));
  }

  /** Every reply to the call, in order: one, or each event for a listener. */
  List<JSONObject> replies(String callbackId) {
    List<JSONObject> replies = new ArrayList<>();
    try {
      // Every recorded script is scanned on each call, so replies come back in the order the
      // bridge sent them.
      for (String script : webViewHost.scripts) {
        if (script.startsWith(REPLY)) {
          // window.Capacitor.fromNative({...}) becomes {...}; a script that is not valid JSON once
          // cut fails the test through the AssertionError below.
          JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
          // optString gives an empty string when callbackId is absent, which never equals the
          // numeric ids handed out here.
          if (callbackId.equals(reply.optString("callbackId"))) {
            replies.add(reply);
          }
        }
      }
    } catch (JSONException error) {
      throw new AssertionError(error);
    }
    return replies;
  }

  /** The permission dialog that is shown and not yet answered, or null. */
  PermissionsRequest pendingPermissions() {
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // The comparison is by identity: only a request object other than the one last answered counts
    // as pending.
    return request == answered ? null : request;
  }

  /** Waits for a permission dialog and answers it as the user does. */
  void answerPermissions(boolean allow) {
    // await keeps idling until a dialog shows; if none comes in 30 s the test fails.
    answer(await(this::pendingPermissions), allow);
  }

  void answer(PermissionsRequest request, boolean allow) {
    // Recorded first, so pendingPermissions stops reporting this request as soon as it is
    // answered.
    answered = request;
    int[] results = new int[request.requestedPermissions.length];
    // Every requested permission gets the same result: allowing two gives GRANTED for both.
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (allow) {
      // Granting on the shadow application makes later permission checks pass; a denial leaves
      // earlier grants as they are.
      shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    }
    // Android delivers permission results through dispatchActivityResult with this who prefix,
    // which routes them to the activity's onRequestPermissionsResult with the names and results
    // taken from the intent.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
        Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  /** Runs the main looper until the value is there (plugin methods run on a background thread). */
  static <T> T await(Supplier<T> value) {
    // Each round idles the main looper, asks the supplier, and sleeps 5 ms so background plugin
    // threads can progress; null means nothing yet, until the 30 s deadline.
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      T result = value.get();
      if (result != null) {
        return result;
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException interrupted) {
        throw new AssertionError(interrupted);
      }
    }
    throw new AssertionError("Nothing came in 30 s");
  }

  /** Gives the installed app the release key's certificate, as the device holds it. */
  void installedAppSignedByReleaseKey() throws Exception {
    // The release keystore opens with the same password UpdateServer uses, and its certificate is
    // read under the alias release.
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(STUB.resolve("release.p12"))) {
      keys.load(input, UpdateServer.PASSWORD.toCharArray());
    }
    SigningInfo signingInfo = new SigningInfo();
    shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(keys.getCertificate("release").getEncoded())});
    // Stored on the package info Robolectric keeps for this app, so code reading the app's signing
    // info sees the release certificate.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signingInfo =
        signingInfo;
  }
}

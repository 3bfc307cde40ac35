/*
 * Tests the app-update plugin through the bridge against a local HTTPS release server started per
 * test from a chosen APK. Each test gets a fresh activity whose installed package carries the
 * release certificate and may request installs; a test serves a release only when it needs one,
 * and the last server is stopped after it. The cases cover the build's own version, the update
 * check, the grant-less path, a verified download with progress events ending in the installer
 * intent, and downloads that are refused and deleted.
 */
package ru.seltarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
  private static final String PLUGIN = "SeltarelAppUpdate";
  private static final Path RELEASE = WebApp.STUB.resolve("seltarel-19.apk");

  private WebApp app;
  private HttpsServer server;

  @Before
  public void start() throws Exception {
    app = new WebApp();
    app.installedAppSignedByReleaseKey();
    // Installs are allowed by default; the grant-less test turns this off itself.
    shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
  }

  @After
  public void stopServer() {
    // The server stays null in a test that serves nothing, such as the version or grant-less test.
    if (server != null) {
      server.stop(0);
    }
  }

  private void serve(UpdateServer release) throws Exception {
    // Every server binds port 443, so the previous one is stopped before a test switches releases.
    stopServer();
    server = release.start(WebApp.STUB.resolve("tls.p12"), 443);
  }

  /** A release server whose metadata says one thing more than the APK does. */
  private static UpdateServer lyingAbout(String field, String value) {
    return new UpdateServer(RELEASE) {
      @Override
      public String metadata() throws Exception {
        // Replaces the first value of the field, quoted text or digits, while the APK stays the
        // same; lyingAbout("applicationId", "\"ru.seltarel.other\"") swaps only the id. The value
        // must bring its own quotes when it is text.
        return super.metadata().replaceFirst("\"" + field + "\":(\"[^\"]*\"|\\d+)", "\"" + field + "\":" + value);
      }
    };
  }

  private static String error(JSONObject reply) throws Exception {
    assertFalse(reply.getBoolean("success"));
    // The plugin's error code is read from the error message, which the tests compare with codes
    // such as UPDATE_CHECK_FAILED.
    return reply.getJSONObject("error").getString("message");
  }

  private File[] downloads() {
    File[] files = new File(app.activity.getCacheDir(), "updates").listFiles();
    // listFiles gives null when the updates folder does not exist, which counts here as no
    // downloads.
    return files == null ? new File[0] : files;
  }

  @Test
  public void getCurrentVersionAnswersThisBuild() throws Exception {
    // These are the test build's own values, so they change with the build's version settings.
    JSONObject version = app.call(PLUGIN, "getCurrentVersion", "{}").getJSONObject("data");
    assertEquals("1.0.17", version.getString("currentVersionName"));
    assertEquals(18, version.getInt("currentVersionCode"));
    assertEquals("ru.seltarel.app", version.getString("applicationId"));
  }

  @Test
  public void checkForUpdateAnswersTheNewerReleaseAndFailsOnAFailingServerOrBadMetadata() throws Exception {
    // With no server running yet the check rejects with UPDATE_CHECK_FAILED instead of reporting
    // no update.
    assertEquals("UPDATE_CHECK_FAILED", error(app.call(PLUGIN, "checkForUpdate", "{}")));

    serve(new UpdateServer(RELEASE));
    JSONObject update = app.call(PLUGIN, "checkForUpdate", "{}").getJSONObject("data");
    assertTrue(update.getBoolean("updateAvailable"));
    assertEquals("1.0.18", update.getString("latestVersionName"));
    assertEquals(19, update.getInt("latestVersionCode"));
    // UpdateServer computes sizeBytes from the APK's bytes, so it must equal the file's size.
    assertEquals(Files.size(RELEASE), update.getLong("sizeBytes"));

    // Metadata naming another applicationId than the app's makes the check fail even though the
    // APK itself is unchanged.
    serve(lyingAbout("applicationId", "\"ru.seltarel.other\""));
    assertEquals("UPDATE_CHECK_FAILED", error(app.call(PLUGIN, "checkForUpdate", "{}")));
  }

  @Test
  public void installUpdateWithoutTheGrantOpensItsSettings() throws Exception {
    shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(false);

    // Without the grant the call resolves, not rejects, with permissionRequired, and opens the
    // unknown-apps settings screen for this package only.
    assertTrue(app.call(PLUGIN, "installUpdate", "{}").getJSONObject("data").getBoolean("permissionRequired"));
    Intent settings = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:ru.seltarel.app", settings.getDataString());
  }

  @Test
  public void installUpdateDownloadsVerifiesAndStartsTheInstaller() throws Exception {
    serve(new UpdateServer(RELEASE));
    // The listener is registered before the install so every downloadProgress event is recorded
    // under its callbackId.
    String listener = app.post(PLUGIN, "addListener", "{\"eventName\":\"downloadProgress\"}");

    JSONObject installed = app.call(PLUGIN, "installUpdate", "{}").getJSONObject("data");
    assertTrue(installed.getBoolean("installerStarted"));
    assertEquals(19, installed.getInt("latestVersionCode"));
    Intent installer = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The download is exposed through the FileProvider authority as updates/seltarel-19.apk, and
    // the read grant flag lets the installer open that content URI.
    assertEquals("content://ru.seltarel.app.fileprovider/updates/seltarel-19.apk", installer.getDataString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    List<JSONObject> progress = app.replies(listener);
    // Only the last progress event is checked: it must report 100 percent and the APK's full size
    // in bytes.
    JSONObject last = progress.get(progress.size() - 1).getJSONObject("data");
    assertEquals(100, last.getInt("percent"));
    assertEquals(Files.size(RELEASE), last.getLong("downloadedBytes"));
  }

  @Test
  public void installUpdateRejectsAndDeletesAnUnverifiedDownloadOrANotNewerRelease() throws Exception {
    // Metadata with a replaced sha256 must fail the install and leave the updates folder empty.
    serve(lyingAbout("sha256", "\"" + "0".repeat(64) + "\""));
    assertEquals("UPDATE_INSTALL_FAILED", error(app.call(PLUGIN, "installUpdate", "{}")));
    assertEquals(0, downloads().length);

    // A different APK published at version 19 fails as well, again leaving nothing in the cache.
    serve(new UpdateServer(WebApp.STUB.resolve("other-19.apk")));
    assertEquals("UPDATE_INSTALL_FAILED", error(app.call(PLUGIN, "installUpdate", "{}")));
    assertEquals(0, downloads().length);

    serve(new UpdateServer(WebApp.STUB.resolve("seltarel-18.apk")));
    // A release that is not newer than the installed build is refused with UPDATE_NOT_AVAILABLE
    // before any install.
    assertEquals("UPDATE_NOT_AVAILABLE", error(app.call(PLUGIN, "installUpdate", "{}")));
  }
}

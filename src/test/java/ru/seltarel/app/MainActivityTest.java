/*
 * Checks how MainActivity starts: all four plugins are registered with the bridge, the WebView
 * background is the splash color, the microphone is requested at once with request code 810, and
 * the splash holds the first draw until the page paints or eight seconds pass.
 */
package ru.seltarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startBuildsTheBridgeAsksTheMicrophoneAndKeepsTheSplashUntilThePaint() {
    WebApp app = new WebApp();

    for (String plugin : new String[] {"SeltarelMicrophone", "SeltarelNotifications", "SeltarelPrint",
        "SeltarelAppUpdate"}) {
      assertNotNull(plugin, app.activity.getBridge().getPlugin(plugin));
    }
    assertEquals(app.activity.getColor(R.color.seltarel_splash_background), shadowOf(app.webView).getBackgroundColor());
    PermissionsRequest request = app.pendingPermissions();
    assertEquals(810, request.requestCode);
    assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

    assertTrue(app.splashShown());
    shadowOf(app.webView).getWebViewClient().onPageCommitVisible(app.webView, "https://localhost/");
    // Idling runs the paint callback that PaintingWebView posted; only after it does the splash
    // stop holding the draw.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(app.splashShown());
  }

  @Test
  public void splashLeavesAfterEightSecondsWithoutAPaint() {
    WebApp app = new WebApp();

    // With no paint at all, 7.9 s keeps the splash and 0.1 s more ends it, which pins the timeout
    // between 7900 and 8000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_900));
    assertTrue(app.splashShown());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertFalse(app.splashShown());
  }
}

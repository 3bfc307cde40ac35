package ru.seltarel.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * SELTAREL Android entry point.
 *
 * Capacitor hosts the bundled web application inside a WebView. This Activity
 * keeps the splash screen visible until the WebView has painted, registers the
 * native plugins and requests the operating system microphone grant on start.
 */
public class MainActivity extends BridgeActivity {

  private static final int MICROPHONE_PERMISSION_REQUEST = 810;

  /** Upper bound on how long the splash screen stays visible. */
  private static final long MAX_SPLASH_DURATION_MS = 8_000L;

  private boolean webViewReady = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    // The splash stays while this returns true.
    splashScreen.setKeepOnScreenCondition(() -> !webViewReady);
    splashScreen.setOnExitAnimationListener(splashScreenView -> splashScreenView.getView().animate()
        .alpha(0f)
        .setDuration(300L)
        .withEndAction(splashScreenView::remove)
        .start());

    bridgeBuilder.addWebViewListener(new WebViewListener() {
      @Override
      public void onPageCommitVisible(WebView view, String url) {
        // The callback fires once the content present at this point has been drawn. The splash
        // therefore lifts after the first real paint, not just on commit.
        view.postVisualStateCallback(0L, new WebView.VisualStateCallback() {
          @Override
          public void onComplete(long requestId) {
            webViewReady = true;
          }
        });
      }

      @Override
      public void onReceivedError(WebView view) {
        // A load error also releases the splash, so it never sits over a failed page.
        webViewReady = true;
      }
    });

    // Fallback: the splash leaves after 8 s even if neither callback fires.
    new Handler(Looper.getMainLooper()).postDelayed(() -> webViewReady = true, MAX_SPLASH_DURATION_MS);

    // Plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(MicrophonePermissionPlugin.class);
    registerPlugin(NotificationsPlugin.class);
    registerPlugin(PrintPlugin.class);
    registerPlugin(AppUpdatePlugin.class);
    super.onCreate(savedInstanceState);
    // The bridge WebView exists only after super.onCreate.
    getBridge().getWebView().setBackgroundColor(
        ContextCompat.getColor(this, R.color.seltarel_splash_background));
    requestMicrophonePermissionIfNeeded();
  }

  private void requestMicrophonePermissionIfNeeded() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED) {
      return;
    }

    // Shows the system permission dialog.
    ActivityCompat.requestPermissions(
        this,
        new String[] { Manifest.permission.RECORD_AUDIO },
        MICROPHONE_PERMISSION_REQUEST
    );
  }

}

/*
 * Robolectric shadows that replace framework classes for the tests. The WebView shadow records
 * every script the bridge evaluates, which WebApp scans for plugin replies, and delivers paint
 * callbacks through the main looper so tests decide when they fire. Printing records job names in
 * a static list the tests read, the service-worker controller is inert, and two shadows let a
 * downloaded APK be parsed and its signers read on the JVM.
 */
package ru.seltarel.app;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.FileDescriptor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-ins for what Robolectric, the host, lacks: a WebView provider, a print service and the
 * parts of the package parser that need a device. Listed in robolectric.properties.
 */
public final class HostShadows {
  private HostShadows() {}

  /** The WebView: keeps every script the bridge runs, and reports a paint once asked. */
  @Implements(WebView.class)
  public static class PaintingWebView extends ShadowWebView {
    /**
     * A copy-on-write list lets the test iterate the scripts while the bridge adds more, without a
     * ConcurrentModificationException.
     */
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // The superclass still runs so ShadowWebView keeps its own record of the call.
      super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
      // The callback is posted instead of called at once, so it fires only when a test idles the
      // main looper, as MainActivityTest does after onPageCommitVisible.
      new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Each call returns a new controller with null settings that keeps no service-worker client.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
      };
    }
  }

  /** The print service: records the jobs it is handed. */
  @Implements(PrintManager.class)
  public static class PrintService {
    /**
     * Static, so jobs from earlier tests stay in it; a test that counts them clears it first.
     */
    public static final List<String> jobs = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      jobs.add(name);
      // No PrintJob is returned; PrintPlugin ignores the return value, so its call still resolves.
      return null;
    }
  }

  /** Lets the package parser read an APK file on a desktop JVM. */
  @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
  public static class IncrementalFiles {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
      return true;
    }
  }

  /** Signers set by a test, else the ones the package parser read from the APK. */
  @Implements(SigningInfo.class)
  public static class ParsedSigners extends ShadowSigningInfo {
    @RealObject
    private SigningInfo real;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
      Signature[] set = super.getApkContentsSigners();
      // Signers set through the shadow, as installedAppSignedByReleaseKey does, win; an unset or
      // empty array falls back to the signatures parsed into the real object's signing details.
      return set != null && set.length > 0 ? set : real.getSigningDetails().getSignatures();
    }
  }
}

/*
 * Exposes a Capacitor plugin that reports the running build's version, checks a fixed HTTPS
 * metadata document for a newer release, and downloads that release and hands it to the system
 * installer. Both network actions run on one background thread. fetchReleaseMetadata reads and
 * validates the JSON, then downloadAndVerifyRelease streams the APK into the cache while checking
 * its size and SHA-256 against that JSON. verifyPackageIdentity compares the archive's package
 * name, version and signers with the metadata and the installed app, and openPackageInstaller then
 * launches the installer on the UI thread. A failure anywhere in that chain deletes the downloaded
 * file and rejects with a fixed code string, dropping the exception detail.
 */
package ru.seltarel.app;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Updates only the pinned SELTAREL release artifact over HTTPS and delegates
 * final installation to Android's standard package installer.
 */
@CapacitorPlugin(name = "SeltarelAppUpdate")
public class AppUpdatePlugin extends Plugin {

  /**
   * Both validate and verifyPackageIdentity require the package name to equal this value, so
   * metadata and APK must both name it.
   */
  private static final String EXPECTED_APPLICATION_ID = "ru.seltarel.app";
  /**
   * validatedReleaseUrl compares the URL host with this exact string, so both release URLs below
   * must use it.
   */
  private static final String EXPECTED_HOST = "updates.example";
  private static final String RELEASE_METADATA_URL = "https://updates.example/downloads/app-android.json";
  private static final String RELEASE_APK_URL = "https://updates.example/downloads/app-android.apk";
  /**
   * A 32 KiB cap that readLimited applies to the metadata body; a longer body fails the check.
   */
  private static final long MAX_METADATA_BYTES = 32L * 1024L;
  /**
   * A 100 MiB ceiling: validate rejects a metadata sizeBytes above it, and the download stops as
   * soon as the byte count passes it.
   */
  private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
  private static final int CONNECT_TIMEOUT_MS = 15_000;
  private static final int READ_TIMEOUT_MS = 45_000;

  /**
   * One thread runs checks and installs one after another, so two queued installs never download
   * at the same time.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void getCurrentVersion(PluginCall call) {
    // Resolves on the calling thread, because it only reads compile-time constants.
    call.resolve(currentVersionResult());
  }

  @PluginMethod
  public void checkForUpdate(PluginCall call) {
    // Network work runs off the calling thread; the call is resolved or rejected from the executor
    // thread.
    executor.execute(() -> {
      try {
        ReleaseMetadata release = fetchReleaseMetadata();
        JSObject result = currentVersionResult();
        result.put("latestVersionName", release.versionName);
        result.put("latestVersionCode", release.versionCode);
        result.put("sizeBytes", release.expectedSizeBytes);
        // Only the integer codes are compared, and the name is just reported; for example, remote
        // 19 against built 18 gives true.
        result.put("updateAvailable", release.versionCode > BuildConfig.VERSION_CODE);
        call.resolve(result);
      } catch (Exception ignored) {
        // Every failure, including invalid metadata, a non-200 status or a timeout, maps to this
        // single code.
        call.reject("UPDATE_CHECK_FAILED");
      }
    });
  }

  @PluginMethod
  public void installUpdate(PluginCall call) {
    // On Android 8.0 and later the per-app unknown-sources grant is needed; without it the call
    // resolves with permissionRequired and downloads nothing, so the caller must invoke
    // installUpdate again after the user grants it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !getContext().getPackageManager().canRequestPackageInstalls()) {
      openInstallPermissionSettings(call);
      return;
    }

    executor.execute(() -> {
      // Declared outside the try so the catch can delete a file that downloaded correctly but then
      // failed the identity check or the installer launch.
      File downloadedApk = null;
      try {
        ReleaseMetadata release = fetchReleaseMetadata();
        // Metadata is fetched again instead of reusing a checkForUpdate result, so the version,
        // hash and size are current at install time.
        if (release.versionCode <= BuildConfig.VERSION_CODE) {
          call.reject("UPDATE_NOT_AVAILABLE");
          return;
        }

        // The order matters: size and hash must match before the package manager parses the
        // archive, and identity must pass before the installer sees the file.
        downloadedApk = downloadAndVerifyRelease(release);
        verifyPackageIdentity(downloadedApk, release);
        openPackageInstaller(call, downloadedApk, release);
      } catch (Exception ignored) {
        // downloadAndVerifyRelease already removes its own partial file; this covers failures
        // after it has returned.
        if (downloadedApk != null && downloadedApk.exists()) {
          //noinspection ResultOfMethodCallIgnored
          downloadedApk.delete();
        }
        call.reject("UPDATE_INSTALL_FAILED");
      }
    });
  }

  /**
   * Builds a new object on each call, so callers can add their own fields to it.
   */
  private JSObject currentVersionResult() {
    JSObject result = new JSObject();
    result.put("currentVersionName", BuildConfig.VERSION_NAME);
    result.put("currentVersionCode", BuildConfig.VERSION_CODE);
    result.put("applicationId", BuildConfig.APPLICATION_ID);
    return result;
  }

  private void openInstallPermissionSettings(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        // Opens the unknown-sources settings page scoped to this app's package.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + BuildConfig.APPLICATION_ID));
        getActivity().startActivity(intent);
        JSObject result = currentVersionResult();
        result.put("permissionRequired", true);
        // Resolves once the settings screen starts, not when the user grants access; installUpdate
        // checks the grant again on its next run.
        call.resolve(result);
      } catch (Exception ignored) {
        call.reject("INSTALL_PERMISSION_SETTINGS_FAILED");
      }
    });
  }

  /**
   * Missing JSON fields become "" or -1, which validate rejects; the hash is lowercased so it
   * compares directly with toHex output.
   */
  private ReleaseMetadata fetchReleaseMetadata() throws Exception {
    URL url = validatedReleaseUrl(RELEASE_METADATA_URL, "/downloads/app-android.json");
    HttpsURLConnection connection = openConnection(url);
    connection.setRequestProperty("Accept", "application/json");
    // no-store asks intermediate caches not to serve a stored copy, so the newest release is seen.
    connection.setRequestProperty("Cache-Control", "no-store");
    try {
      requireSuccessfulResponse(connection);
      byte[] body = readLimited(connection.getInputStream(), MAX_METADATA_BYTES);
      // JSONObject throws on malformed text, which fails the whole fetch.
      JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));

      ReleaseMetadata release = new ReleaseMetadata(
          json.optString("versionName", "").trim(),
          json.optInt("versionCode", -1),
          json.optString("applicationId", "").trim(),
          json.optString("sha256", "").trim().toLowerCase(Locale.ROOT),
          json.optLong("sizeBytes", -1)
      );
      release.validate();
      return release;
    } finally {
      // Runs on both the success and the failure path.
      connection.disconnect();
    }
  }

  private File downloadAndVerifyRelease(ReleaseMetadata release) throws Exception {
    URL url = validatedReleaseUrl(RELEASE_APK_URL, "/downloads/app-android.apk");
    HttpsURLConnection connection = openConnection(url);
    connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
    connection.setRequestProperty("Cache-Control", "no-store");

    File updateDir = new File(getContext().getCacheDir(), "updates");
    if (!updateDir.exists() && !updateDir.mkdirs()) {
      throw new IllegalStateException("UPDATE_CACHE_UNAVAILABLE");
    }
    // The name includes the version code, for example seltarel-19.apk; if an existing file with
    // that name cannot be deleted, the install fails instead of going on.
    File output = new File(updateDir, "seltarel-" + release.versionCode + ".apk");
    if (output.exists() && !output.delete()) {
      throw new IllegalStateException("STALE_UPDATE_UNREMOVABLE");
    }

    try {
      requireSuccessfulResponse(connection);
      // getContentLengthLong returns -1 when no length header is sent, and then only the streamed
      // count checks apply; a declared 5,000 against a metadata 5,200 fails at once.
      long declaredSize = connection.getContentLengthLong();
      if (declaredSize > MAX_APK_BYTES || (declaredSize >= 0 && declaredSize != release.expectedSizeBytes)) {
        throw new IllegalStateException("UPDATE_SIZE_MISMATCH");
      }

      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[64 * 1024];
      long total = 0L;
      int lastPercent = -1;
      try (InputStream input = new BufferedInputStream(connection.getInputStream());
           BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
        int read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          // Stops as soon as the stream exceeds the expected size, before the extra bytes are
          // written.
          if (total > MAX_APK_BYTES || total > release.expectedSizeBytes) {
            throw new IllegalStateException("UPDATE_TOO_LARGE");
          }
          out.write(buffer, 0, read);
          // Hashing while writing avoids a second pass over the file.
          digest.update(buffer, 0, read);

          // validate guarantees expectedSizeBytes is at least 1, so there is no division by zero;
          // 3,000,000 of 12,000,000 bytes gives 25, and an event is sent only when this integer
          // changes, at most 101 times.
          int percent = (int) Math.min(100, (total * 100) / release.expectedSizeBytes);
          if (percent != lastPercent) {
            JSObject progress = new JSObject();
            progress.put("downloadedBytes", total);
            progress.put("totalBytes", release.expectedSizeBytes);
            progress.put("percent", percent);
            notifyListeners("downloadProgress", progress);
            lastPercent = percent;
          }
        }
      }

      // Catches a stream that ended before the expected size.
      if (total != release.expectedSizeBytes) {
        throw new IllegalStateException("UPDATE_SIZE_MISMATCH");
      }
      // toHex yields lowercase, matching the lowercased metadata hash.
      if (!toHex(digest.digest()).equals(release.sha256)) {
        throw new IllegalStateException("UPDATE_HASH_MISMATCH");
      }
      return output;
    } catch (Exception e) {
      // Drop a partial or unverified download.
      if (output.exists()) {
        //noinspection ResultOfMethodCallIgnored
        output.delete();
      }
      // Rethrows the original exception so installUpdate's catch rejects the call.
      throw e;
    } finally {
      connection.disconnect();
    }
  }

  private void verifyPackageIdentity(File apk, ReleaseMetadata release) throws Exception {
    PackageManager packageManager = getContext().getPackageManager();
    // API 28 and later use signing certificates, while older releases use the signatures field;
    // the same flag is used for both lookups below.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES;
    // Returns null when the file cannot be parsed as an APK.
    PackageInfo candidate = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
    if (candidate == null || !EXPECTED_APPLICATION_ID.equals(candidate.packageName)) {
      throw new IllegalStateException("UPDATE_PACKAGE_MISMATCH");
    }

    long candidateVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? candidate.getLongVersionCode()
        : candidate.versionCode;
    // The archive's code must equal the metadata's code and be newer than the running build.
    if (candidateVersionCode != release.versionCode ||
        candidateVersionCode <= BuildConfig.VERSION_CODE) {
      throw new IllegalStateException("UPDATE_VERSION_MISMATCH");
    }
    if (!release.versionName.equals(candidate.versionName)) {
      throw new IllegalStateException("UPDATE_VERSION_NAME_MISMATCH");
    }

    PackageInfo installed = packageManager.getPackageInfo(EXPECTED_APPLICATION_ID, flags);
    Set<String> candidateCertificates = signingCertificateDigests(candidate);
    // retainAll keeps the intersection, so the update passes when at least one signer certificate
    // digest matches the installed app.
    candidateCertificates.retainAll(signingCertificateDigests(installed));
    if (candidateCertificates.isEmpty()) {
      throw new IllegalStateException("UPDATE_SIGNER_MISMATCH");
    }
  }

  private Set<String> signingCertificateDigests(PackageInfo packageInfo) throws Exception {
    Signature[] signers;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (packageInfo.signingInfo == null) {
        throw new IllegalStateException("UPDATE_SIGNER_MISSING");
      }
      // Current content signers only; past signers in a rotation lineage are not compared.
      signers = packageInfo.signingInfo.getApkContentsSigners();
    } else {
      signers = packageInfo.signatures;
    }
    if (signers == null || signers.length == 0) {
      throw new IllegalStateException("UPDATE_SIGNER_MISSING");
    }

    Set<String> digests = new HashSet<>();
    for (Signature signer : signers) {
      // Hashes each certificate encoding; the set drops duplicate signers.
      digests.add(toHex(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())));
    }
    return digests;
  }

  private void openPackageInstaller(PluginCall call, File apk, ReleaseMetadata release) {
    getActivity().runOnUiThread(() -> {
      try {
        // The authority is the package id plus .fileprovider; getUriForFile throws if that
        // provider does not cover the cache file, which rejects the call.
        Uri apkUri = FileProvider.getUriForFile(getContext(),
            BuildConfig.APPLICATION_ID + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // ClipData carries the URI so that the read grant reaches the installer.
        intent.setClipData(ClipData.newRawUri("SELTAREL update", apkUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(intent);
        JSObject result = currentVersionResult();
        result.put("installerStarted", true);
        result.put("latestVersionName", release.versionName);
        result.put("latestVersionCode", release.versionCode);
        // Resolves when the installer opens; the result of the install is not reported.
        call.resolve(result);
      } catch (Exception ignored) {
        call.reject("PACKAGE_INSTALLER_FAILED");
      }
    });
  }

  private HttpsURLConnection openConnection(URL url) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    // Redirects are not followed, so a 3xx response fails in requireSuccessfulResponse and no
    // other host is contacted.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    connection.setRequestMethod("GET");
    connection.setRequestProperty("User-Agent", "SELTAREL-Android/" + BuildConfig.VERSION_NAME);
    return connection;
  }

  private URL validatedReleaseUrl(String value, String expectedPath) throws Exception {
    URL url = new URL(value);
    // Scheme, host and path must all match exactly; the path differs between metadata and APK.
    if (!"https".equals(url.getProtocol()) ||
        !EXPECTED_HOST.equals(url.getHost()) ||
        !expectedPath.equals(url.getPath())) {
      throw new IllegalStateException("UNTRUSTED_UPDATE_URL");
    }
    return url;
  }

  private void requireSuccessfulResponse(HttpsURLConnection connection) throws Exception {
    // Only 200 passes; for example, 206 or 304 also fails.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IllegalStateException("UPDATE_HTTP_STATUS");
    }
  }

  private byte[] readLimited(InputStream raw, long maxBytes) throws Exception {
    try (InputStream input = new BufferedInputStream(raw);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      long total = 0L;
      int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        // Checked before writing, so output never holds more than maxBytes.
        if (total > maxBytes) {
          throw new IllegalStateException("UPDATE_RESPONSE_TOO_LARGE");
        }
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  private String toHex(byte[] bytes) {
    StringBuilder result = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      // Masking maps the signed byte to 0..255, so byte -1 becomes ff rather than a negative
      // value.
      result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    return result.toString();
  }

  @Override
  protected void handleOnDestroy() {
    // Interrupts a running download and drops queued tasks before the plugin is torn down.
    executor.shutdownNow();
    super.handleOnDestroy();
  }

  /**
   * Holds the immutable release fields parsed from metadata; validate must pass before any field
   * is used.
   */
  private static final class ReleaseMetadata {
    private final String versionName;
    private final int versionCode;
    private final String applicationId;
    private final String sha256;
    private final long expectedSizeBytes;

    private ReleaseMetadata(String versionName, int versionCode, String applicationId,
                            String sha256, long expectedSizeBytes) {
      this.versionName = versionName;
      this.versionCode = versionCode;
      this.applicationId = applicationId;
      this.sha256 = sha256;
      this.expectedSizeBytes = expectedSizeBytes;
    }

    private void validate() {
      if (versionName.isEmpty() || versionCode < 1) {
        throw new IllegalStateException("INVALID_RELEASE_VERSION");
      }
      if (!EXPECTED_APPLICATION_ID.equals(applicationId)) {
        throw new IllegalStateException("INVALID_RELEASE_PACKAGE");
      }
      // A SHA-256 digest is 64 hex digits, and only lowercase digits are accepted here.
      if (!sha256.matches("[0-9a-f]{64}")) {
        throw new IllegalStateException("INVALID_RELEASE_HASH");
      }
      // Requires a size from 1 byte up to MAX_APK_BYTES; this also keeps the percent division
      // safe.
      if (expectedSizeBytes < 1 || expectedSizeBytes > MAX_APK_BYTES) {
        throw new IllegalStateException("INVALID_RELEASE_SIZE");
      }
    }
  }
}

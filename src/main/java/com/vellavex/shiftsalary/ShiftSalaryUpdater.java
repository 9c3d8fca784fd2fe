/*
 * Checks a remote JSON feed for a newer release of the app, offers it in a dialog, and then
 * downloads, verifies and hands the APK to the system installer. Network work runs on named
 * background threads, and every user-facing step is posted back with runOnUiThread. The chain is
 * check, fetchLatest, showUpdateDialog, downloadAndInstall, then download, checksum, verifyApk and
 * openInstaller; any exception along it stops the chain and becomes a toast. The only persisted
 * state is the time of the last automatic check, kept in private shared preferences.
 */
package com.vellavex.shiftsalary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class ShiftSalaryUpdater {
    private static final String PREFS = "shift_salary_updater";
    private static final String LAST_CHECK = "last_check_ms";
    /**
     * Twelve hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    private static final long AUTO_INTERVAL_MS = 12L * 60L * 60L * 1000L;

    /**
     * One parsed feed entry. sha256 is the digest of the APK file and signerSha256 the digest of
     * its signing certificate; fetchLatest stores both as lowercase hex without colons and returns
     * a Release only when each is 64 characters long.
     */
    static final class Release {
        int versionCode;
        String versionName;
        String apkUrl;
        String sha256;
        String signerSha256;
        String releaseNotes;
        boolean mandatory;
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ShiftSalaryUpdater() {}

    /**
     * Returns early while less than AUTO_INTERVAL_MS has passed since the stored time; a missing
     * value reads as 0, so the first call always proceeds. Example: last check at 10:00 and a call
     * at 21:00 gives 11 h < 12 h, so nothing runs. The time is stored before the network call
     * starts, so a failed check also counts toward the interval.
     */
    public static void checkAutomatically(final Activity activity) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        final long now = System.currentTimeMillis();
        if (now - preferences.getLong(LAST_CHECK, 0L) < AUTO_INTERVAL_MS) return;
        preferences.edit().putLong(LAST_CHECK, now).apply();
        check(activity, false);
    }

    /**
     * Skips the throttle and leaves the stored time unchanged; interactive mode reports both "up
     * to date" and failures.
     */
    public static void checkManually(final Activity activity) {
        Toast.makeText(activity, "Checking for Shift Salary updates…", Toast.LENGTH_SHORT).show();
        check(activity, true);
    }

    /**
     * HttpURLConnection blocks, so the fetch runs off the UI thread. In non-interactive mode,
     * having no update and having an error are both silent.
     */
    private static void check(final Activity activity, final boolean interactive) {
        new Thread(() -> {
            try {
                final Release release = fetchLatest();
                activity.runOnUiThread(() -> {
                    // A dialog appears only for a release whose versionCode is above 15; a null
                    // release, meaning the feed marked itself unavailable, falls to the up-to-date
                    // branch.
                    if (release != null && release.versionCode > 15) {
                        showUpdateDialog(activity, release);
                    } else if (interactive) {
                        Toast.makeText(activity, "Shift Salary is up to date.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception error) {
                if (interactive) {
                    activity.runOnUiThread(() ->
                        Toast.makeText(activity, "Update check failed: " + safeMessage(error), Toast.LENGTH_LONG).show()
                    );
                }
            }
        }, "shift-salary-update-check").start();
    }

    /**
     * Performs a blocking GET of the feed and throws on any non-2xx status; the body is read fully
     * into memory and then parsed as UTF-8 JSON.
     */
    private static Release fetchLatest() throws Exception {
        final HttpURLConnection connection = (HttpURLConnection)
            new URL("https://shift-salary.example/functions/v1/shift-salary-update?action=latest").openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        final int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            throw new IllegalStateException("feed HTTP " + code);
        }
        final byte[] data;
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            data = output.toByteArray();
        } finally {
            connection.disconnect();
        }

        final JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // A missing "available" key counts as true; only an explicit false yields null.
        if (!root.optBoolean("available", true)) return null;
        // Release fields may be nested under "release" or sit at the top level.
        final JSONObject node = root.optJSONObject("release") == null ? root : root.optJSONObject("release");
        final Release release = new Release();
        // Each field accepts a camelCase key or a snake_case key, and camelCase wins when both
        // exist. getInt and getString throw JSONException when both forms are absent, and check
        // reports that as a failure.
        release.versionCode = node.getInt(node.has("versionCode") ? "versionCode" : "version_code");
        // When neither name key exists, the version name falls back to the code's text; for
        // example, versionCode 16 gives "16".
        release.versionName = node.has("versionName") ? node.optString("versionName", String.valueOf(release.versionCode)) : node.optString("version_name", String.valueOf(release.versionCode));
        release.apkUrl = node.getString(node.has("apkUrl") ? "apkUrl" : "download_url");
        release.sha256 = normalizeDigest(node.getString("sha256"));
        release.signerSha256 = normalizeDigest(node.getString(node.has("signerSha256") ? "signerSha256" : "signer_sha256"));
        release.releaseNotes = node.has("releaseNotes") ? node.optString("releaseNotes", "Signed Shift Salary update.") : node.optString("release_notes", "Signed Shift Salary update.");
        release.mandatory = node.optBoolean("mandatory", false);
        // A Release is never returned with a non-https download URL.
        if (!release.apkUrl.startsWith("https://")) throw new IllegalStateException("invalid update URL");
        // SHA-256 is 32 bytes, or 64 hex characters. The check comes after normalization, so an
        // uppercase colon-separated form of 95 characters still passes as 64.
        if (release.sha256.length() != 64 || release.signerSha256.length() != 64) {
            throw new IllegalStateException("invalid release digest");
        }
        return release;
    }

    /**
     * A mandatory release gets no Later button and cannot be dismissed by back or an outside
     * touch, which leaves only UPDATE.
     */
    private static void showUpdateDialog(final Activity activity, final Release release) {
        // Null, empty or whitespace-only notes are replaced by the default text.
        final String notes = release.releaseNotes == null || release.releaseNotes.trim().isEmpty()
            ? "Signed Shift Salary update." : release.releaseNotes;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("Shift Salary update")
            .setMessage("Version " + release.versionName + " is available.\n\n" + notes)
            .setPositiveButton("UPDATE", (dialog, which) -> downloadAndInstall(activity, release));
        if (!release.mandatory) builder.setNegativeButton("Later", null);
        builder.setCancelable(!release.mandatory).show();
    }

    private static void downloadAndInstall(final Activity activity, final Release release) {
        // Without install permission, opens this app's unknown-sources settings and returns;
        // nothing resumes afterward, so the user has to start the update again.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, "Allow Shift Salary to install its signed update, then tap Check for updates again.", Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        Toast.makeText(activity, "Downloading signed update…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                final File dir = new File(activity.getCacheDir(), "updates");
                if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("cannot create update cache");
                // The version code is in the file name, so version 16 becomes ShiftSalary-16.apk,
                // and downloading the same version again overwrites it.
                final File apk = new File(dir, "ShiftSalary-" + release.versionCode + ".apk");
                download(release.apkUrl, apk);
                // The feed checksum is compared first and verifyApk then inspects the package; the
                // installer opens only after both pass, and any throw shows "Update blocked".
                if (!sha256(apk).equals(release.sha256)) throw new SecurityException("download checksum mismatch");
                verifyApk(activity, apk, release);
                activity.runOnUiThread(() -> openInstaller(activity, apk));
            } catch (Exception error) {
                activity.runOnUiThread(() ->
                    Toast.makeText(activity, "Update blocked: " + safeMessage(error), Toast.LENGTH_LONG).show()
                );
            }
        }, "shift-salary-update-download").start();
    }

    /**
     * Follows redirects and allows a 60 s read timeout, longer than the feed's 20 s. A non-2xx
     * status throws before the file is opened; otherwise FileOutputStream truncates any existing
     * file.
     */
    private static void download(final String sourceUrl, final File destination) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod("GET");
        final int code = connection.getResponseCode();
        if (code < 200 || code > 299) throw new IllegalStateException("download HTTP " + code);
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(destination)) {
            final byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
        } finally {
            connection.disconnect();
        }
        // A zero-length body is rejected even when the status was 2xx.
        if (!destination.isFile() || destination.length() <= 0L) {
            throw new IllegalStateException("downloaded APK is empty");
        }
    }

    @SuppressLint("PackageManagerGetSignatures")
    private static void verifyApk(final Activity activity, final File apk, final Release release) throws Exception {
        final PackageManager packageManager = activity.getPackageManager();
        final PackageInfo archive;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        } else {
            archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        }
        if (archive == null) throw new SecurityException("Android cannot read update package");
        // The archive's package name must equal this exact string.
        if (!"com.example.shiftsalary.next".equals(archive.packageName)) {
            throw new SecurityException("wrong app package");
        }
        final long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.getLongVersionCode() : archive.versionCode;
        // The archive's own version must equal the feed's versionCode and also exceed 15, so
        // metadata and package cannot disagree.
        if (archiveVersion != release.versionCode || archiveVersion <= 15L) {
            throw new SecurityException("wrong update version");
        }
        final Signature signer;
        // Only the first signer is compared; any further signers are not examined.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final android.content.pm.SigningInfo signingInfo = archive.signingInfo;
            final Signature[] signatures = signingInfo == null ? null : signingInfo.getApkContentsSigners();
            signer = signatures == null || signatures.length == 0 ? null : signatures[0];
        } else {
            signer = archive.signatures == null || archive.signatures.length == 0 ? null : archive.signatures[0];
        }
        if (signer == null) throw new SecurityException("update signer missing");
        // Hashes the certificate's encoded bytes into the same lowercase hex form that
        // normalizeDigest produces, so a plain equals comparison works.
        final String actualSigner = sha256(signer.toByteArray());
        // Pinned SHA-256 of the signing certificate every update must carry
        final String expectedSigner = normalizeDigest("2f7ba755072b812ce74a7e5bb8409722d0c4455eb6af44e2b56b551f72b1df1e");
        if (expectedSigner.length() != 64) throw new SecurityException("permanent signer not configured");
        // Both the real certificate and the feed's signer metadata must match the pinned value;
        // either mismatch throws.
        if (!actualSigner.equals(expectedSigner)) throw new SecurityException("update signer does not match installed app");
        if (!release.signerSha256.equals(expectedSigner)) throw new SecurityException("release signer metadata mismatch");
    }

    private static void openInstaller(final Activity activity, final File apk) {
        // The authority is the package name plus ".files" and must match a configured
        // FileProvider, or getUriForFile throws; the read grant lets the installer open the
        // content URI.
        final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", apk);
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private static String sha256(final File file) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Streams the file in 64 KiB chunks, so the APK is never held in memory whole.
        try (FileInputStream input = new FileInputStream(file)) {
            final byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static String sha256(final byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        // For a negative byte, %02x prints the unsigned value, so -1 becomes "ff"; Locale.ROOT
        // keeps the digits ASCII.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value));
        return builder.toString();
    }

    private static String normalizeDigest(final String raw) {
        // Example: " AB:CD " becomes "abcd". Null becomes an empty string, which then fails the
        // 64-character checks.
        return raw == null ? "" : raw.replace(":", "").trim().toLowerCase(Locale.ROOT);
    }

    private static String safeMessage(final Exception error) {
        final String message = error.getMessage();
        // Falls back to the simple class name when the message is null or blank, for example
        // "NullPointerException".
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }
}

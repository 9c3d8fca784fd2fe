/*
 * Tests the in-app update check against an HttpsServer serving a temporary folder. release writes
 * the JSON that the update endpoint path returns, holding a version code, the APK link, the
 * SHA-256 of the given bytes, a fixed signer digest and release notes. Outcomes come back as
 * toasts or as an offered dialog, and the tests poll for them because the check runs off the main
 * thread. A release with version code 15 is reported as up to date, while 16 is offered.
 */
package com.vellavex.shiftsalary;

import static com.vellavex.shiftsalary.TestSupport.click;
import static com.vellavex.shiftsalary.TestSupport.root;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static final String SIGNER = "2f7ba755072b812ce74a7e5bb8409722d0c4455eb6af44e2b56b551f72b1df1e";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpsServer server;
    private Path root;

    @Before
    public void startServer() throws Exception {
        root = folder.getRoot().toPath();
        server = StubHttpsServer.start(root);
        Files.createDirectories(root.resolve("functions/v1"));
    }

    private static View start() {
        return root(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void release(int versionCode, String apkUrl, byte[] apk) throws Exception {
        String sha256 = "";
        // Each digest byte becomes two uppercase hex digits plus a colon, for example 0x01 gives
        // "01:", so the string ends in a colon.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) sha256 += String.format("%02X:", value);
        String json = "{\"release\": {\"version_code\": " + versionCode + ", \"apkUrl\": \"" + apkUrl + "\", \"sha256\": \""
                + sha256 + "\", \"signer_sha256\": \"" + SIGNER + "\", \"releaseNotes\": \"Faster sync\"}}";
        Files.write(root.resolve("functions/v1/shift-salary-update"), json.getBytes(StandardCharsets.UTF_8));
    }

    private static void toast(String text) throws InterruptedException {
        // Waits until the latest toast shows exactly this text.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog offered() throws InterruptedException {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message must end with the release notes written by release.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Faster sync"));
        // Reset clears the latest dialog, so the next call waits for a new offer instead of
        // returning this one.
        ShadowAlertDialog.reset();
        return dialog;
    }

    @Test
    public void checkSaysUpToDateOrReportsAnInsecureLink() throws Exception {
        release(15, "https://shift-salary.example/app.apk", new byte[]{1});
        View main = start();
        click(main, "Check for updates");
        toast("Shift Salary is up to date.");
        // A link using http instead of https is refused before any download, with "invalid update
        // URL".
        release(16, "http://shift-salary.example/app.apk", new byte[]{1});
        click(main, "Check for updates");
        toast("Update check failed: invalid update URL");
    }

    @Test
    public void automaticOfferIsBlockedByTheChecksumThenByThePackageChecks() throws Exception {
        // Allows install requests, so the offer proceeds as far as downloading and checking the
        // package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] apk = "not really an APK".getBytes(StandardCharsets.UTF_8);
        Files.write(root.resolve("app.apk"), apk);
        // The checksum belongs to the bytes {1}, not to the file the server returns, so the
        // download fails the checksum check.
        release(16, "https://shift-salary.example/app.apk", new byte[]{1});
        // Starting the activity is enough for the update to be offered; nothing is clicked first.
        View main = start();
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("Update blocked: download checksum mismatch");

        // Now the checksum matches the file, so the check gets further and fails only because the
        // bytes cannot be read as an Android package.
        release(16, "https://shift-salary.example/app.apk", apk);
        click(main, "Check for updates");
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("Update blocked: Android cannot read update package");
    }
}

/*
 * UI tests that drive MainActivity the way a user would, finding views by their visible text or
 * hint through TestSupport. They cover the start screen's summary and sync job, adding, editing
 * and deleting a shift with its validation, the pay estimate in the summary, the settings dialog,
 * PIN setup, and PIN and biometric locking. The prefs field is the SharedPreferences that
 * SecurityHelper.prefs returns, so tests write rates and lock modes there before start builds the
 * activity and read saved settings back from it afterwards.
 */
package com.vellavex.shiftsalary;

import static com.vellavex.shiftsalary.TestSupport.click;
import static com.vellavex.shiftsalary.TestSupport.root;
import static com.vellavex.shiftsalary.TestSupport.type;
import static com.vellavex.shiftsalary.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences prefs = SecurityHelper.prefs(RuntimeEnvironment.getApplication());

    private View start() {
        // setup() takes the activity through create, start and resume, so the summary and the lock
        // state are in place when the test begins.
        return root(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Opens the add dialog and fills date and times without saving, so a test can set more fields
     * or trigger validation first.
     */
    private View addShift(View main, String date, String from, String to) {
        click(main, "Add shift");
        View dialog = root(ShadowAlertDialog.getLatestAlertDialog());
        type(dialog, "Date", date);
        type(dialog, "Start", from);
        type(dialog, "End", to);
        return dialog;
    }

    private static void save(AlertDialog dialog) {
        // Pressing the positive button does not always close the dialog: on invalid input it stays
        // open, which the tests check with isShowing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void startShowsSummaryButtonsAndSchedulesTheSync() {
        View main = start();
        // One text view holds the summary for all employers, one line each, and is found by the
        // prefix of its first line.
        String summary = view(main, "Massage Kompagniet, ").getText().toString();
        assertTrue(summary.contains("net 0.00\nAxelssons Spa, ") && summary.contains("\nAire, "));
        assertEquals(View.VISIBLE, view(main, "Sync Smartplan").getVisibility());
        // Unlock stays hidden when no lock mode is set.
        assertEquals(View.GONE, view(main, "Unlock").getVisibility());
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(SmartplanFeedSync.JOB_ID));
    }

    @Test
    public void addEditAndDeleteAShift() {
        String day = LocalDate.now().plusDays(1).toString();
        View main = start();
        // An end of 9:00 before a start of 10:00 is refused: the dialog stays open and the End
        // field gets an error.
        View form = addShift(main, day, "10:00", "9:00");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        save(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(((android.widget.EditText) view(form, "End")).getError());
        type(form, "Start", "10:00");
        type(form, "End", "16:00");
        // After the times are fixed and six shift hours are entered, saving closes the dialog.
        type(form, "Shift hours", "6");
        save(dialog);
        assertFalse(dialog.isShowing());
        // A list row starts with the date and an en-dash time range and, for a shift saved from
        // this dialog, shows the employer with the "Manual" source label.
        assertTrue(view(main, day + " 10:00–16:00").getText().toString().contains("Massage Kompagniet · Manual"));

        // Tapping the row, found by date and start time, opens the edit dialog for that shift.
        click(main, day + " 10:00");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        type(root(edit), "End", "17:30");
        save(edit);
        assertNotNull(view(main, day + " 10:00–17:30"));

        click(main, day + " 10:00");
        // The neutral button deletes the shift, and its row disappears from the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertNull(view(main, day + " 10:00"));
    }

    @Test
    public void summaryEstimatesTheCurrentPeriod() {
        // Massage pay 300 per hour, hourly pay 100, AM 8%, tax 40%, allowance 200.
        prefs.edit().putFloat("mk_massage_rate", 300).putFloat("mk_hourly_rate", 100)
                .putFloat("mk_am_percent", 8).putFloat("mk_tax_percent", 40).putFloat("mk_allowance", 200).apply();
        View main = start();
        View form = addShift(main, LocalDate.now().toString(), "08:00", "12:00");
        // 60 + 30 gives 90 massage minutes, which is 450 at 300 per hour; the one shift hour adds
        // 100.
        type(form, "Massage minutes", "60, 30");
        type(form, "Shift hours", "1");
        save(ShadowAlertDialog.getLatestAlertDialog());
        // The expected label comes from the same period function, so the check holds on any day
        // the test runs.
        String period = SalaryUtils.massagePeriod(System.currentTimeMillis(), java.time.ZoneId.systemDefault()).label;
        // 90 min at 300 plus 1 h at 100 is 550 gross; 44 AM; (506 - 200) x 40% = 122.40 tax.
        assertEquals("Massage Kompagniet, " + period + ": gross 550.00 · AM 44.00 · tax 122.40 · net 383.60",
                view(main, "Massage Kompagniet, ").getText().toString().split("\n")[0]);
    }

    @Test
    public void settingsKeepANonNumberOutAndToggleTheSync() {
        View main = start();
        click(main, "Settings");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View form = root(dialog);
        type(form, "Massage Kompagniet: pay per massage hour", "300");
        // "lots" is not a number, so saving must fail.
        type(form, "Axelssons Spa: stake %", "lots");
        ((CheckBox) view(form, "Sync Smartplan shifts")).setChecked(false);
        save(dialog);
        assertTrue(dialog.isShowing());
        // The valid massage rate typed in the same form is not stored either, so a failed save
        // writes no fields at all.
        assertEquals(0f, prefs.getFloat("mk_massage_rate", 0), 0);

        type(form, "Axelssons Spa: stake %", "40");
        save(dialog);
        assertFalse(dialog.isShowing());
        // Once the stake is a number, saving closes the dialog, stores both values, turns the sync
        // off and cancels its pending job.
        assertEquals(300f, prefs.getFloat("mk_massage_rate", 0), 0);
        assertEquals(40f, prefs.getFloat("axel_stake_percent", 0), 0);
        assertFalse(SmartplanFeedSync.enabled(RuntimeEnvironment.getApplication()));
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        assertNull(jobs.getPendingJob(SmartplanFeedSync.JOB_ID));
    }

    @Test
    public void pinSetupRefusesAShortPinAndAMismatch() {
        View main = start();
        click(main, "Settings");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) view(root(dialog), "Lock the app")).setChecked(true);
        save(dialog);
        // The setup form is found from the activity window's root, and its own root is then used
        // for every later lookup in the form.
        View setup = view(main.getRootView(), "Save PIN").getRootView();
        // "12" is too short and 1234 against 1243 do not match; neither attempt stores a PIN, and
        // the mismatch puts an error on Confirm PIN.
        type(setup, "New PIN", "12");
        type(setup, "Confirm PIN", "12");
        click(setup, "Save PIN");
        type(setup, "New PIN", "1234");
        type(setup, "Confirm PIN", "1243");
        click(setup, "Save PIN");
        assertFalse(SecurityHelper.hasPin(RuntimeEnvironment.getApplication()));
        assertNotNull(((android.widget.EditText) view(setup, "Confirm PIN")).getError());

        type(setup, "Confirm PIN", "1234");
        click(setup, "Save PIN");
        // A matching pair stores the PIN, sets the lock mode to PIN and leads back to the main
        // screen with "Add shift".
        assertTrue(SecurityHelper.verifyPin(RuntimeEnvironment.getApplication(), "1234"));
        assertEquals(SecurityHelper.PIN, prefs.getInt(SecurityHelper.LOCK_MODE, -1));
        assertNotNull(view(setup, "Add shift"));
    }

    @Test
    public void lockRefusesAWrongPinAndOpensOnTheRightOne() {
        // The PIN and lock mode are saved before start, so the activity opens locked.
        SecurityHelper.savePin(RuntimeEnvironment.getApplication(), "2468");
        prefs.edit().putInt(SecurityHelper.LOCK_MODE, SecurityHelper.PIN).apply();
        View main = start();
        assertEquals(View.GONE, view(main, "Add shift").getVisibility());
        assertNotNull(view(main, "Shift Salary is locked."));
        // A wrong PIN shows "Wrong PIN." and leaves the main controls hidden.
        type(main, "PIN", "1111");
        click(main, "Unlock");
        assertNotNull(view(main, "Wrong PIN."));
        assertEquals(View.GONE, view(main, "Add shift").getVisibility());

        type(main, "PIN", "2468");
        click(main, "Unlock");
        assertEquals(View.VISIBLE, view(main, "Add shift").getVisibility());
        assertEquals(View.GONE, view(main, "Unlock").getVisibility());
    }

    @Test
    public void biometricLockHidesThePinAndUnlocksOnSuccess() {
        SecurityHelper.savePin(RuntimeEnvironment.getApplication(), "2468");
        prefs.edit().putInt(SecurityHelper.LOCK_MODE, SecurityHelper.BIOMETRIC).apply();
        BiometricManager biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(biometrics)).setCanAuthenticate(true);
        View main = start();
        assertEquals(View.GONE, view(main, "PIN").getVisibility());
        assertEquals(View.GONE, view(main, "Add shift").getVisibility());
        // Completes the active biometric prompt with success; idle then runs its callback on the
        // main looper.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestSupport.idle();
        assertEquals(View.VISIBLE, view(main, "Add shift").getVisibility());
    }
}

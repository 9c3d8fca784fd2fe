/*
 * Tests the follow-up after a shift ends: AlarmScheduler sets an alarm half an hour after the
 * shift's end, ShiftNotificationReceiver posts a notification for it, and tapping that
 * notification opens MainActivity on a shift report. Each shift is first written to the database
 * by save, because the receiver gets only the shift id and reloads everything else, so in-memory
 * changes must be saved with updateShift before a prompt is fired. The prompt helper skips the
 * alarm and sends the receiver's broadcast itself, which lets text checks run without waiting for
 * a trigger time. Notifications are looked up under the shift id narrowed to int.
 */
package com.vellavex.shiftsalary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FollowUpTest {
    /**
     * One hour in milliseconds, so HOUR / 2 is the 1,800,000 ms gap between a shift's end and its
     * follow-up alarm.
     */
    private static final long HOUR = 60L * 60L * 1000L;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric shadows record scheduled alarms and posted notifications so the tests can read
     * them back and fire alarms by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));

    private Shift save(String employer, long end) {
        Shift shift = new Shift();
        shift.employer = employer;
        // Every saved shift lasts four hours, ending at the given time.
        shift.startMillis = end - 4 * HOUR;
        shift.endMillis = end;
        DatabaseHelper database = new DatabaseHelper(context);
        // The id from insertShift is kept on the shift because scheduling, cancelling and the
        // receiver all find the shift by that id.
        shift.id = database.insertShift(shift);
        database.close();
        return shift;
    }

    /** Fires the shift's alarm and returns the prompt it posted, or null when none was posted. */
    private String prompt(Shift shift) {
        // The "shift_id" extra is all the broadcast carries, so the prompt reflects only what is
        // saved in the database.
        Intent alarm = new Intent(context, ShiftNotificationReceiver.class).putExtra("shift_id", shift.id);
        context.sendBroadcast(alarm);
        // Runs the main-looper work queued by the broadcast, so the notification exists before it
        // is looked up.
        TestSupport.idle();
        Notification posted = notifications.getNotification((int) shift.id);
        return posted == null ? null : posted.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void alarmFiresThirtyMinutesAfterTheEndAndItsTapOpensTheReport() {
        // The end lies an hour ahead, because a shift that has already ended gets no alarm, as the
        // next test shows.
        Shift shift = save(Shift.AXEL, System.currentTimeMillis() + HOUR);
        AlarmScheduler.schedule(context, shift);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // For an end time T the alarm is due at T + 1,800,000 ms.
        assertEquals(shift.endMillis + HOUR / 2, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        TestSupport.idle();

        Notification posted = notifications.getNotification((int) shift.id);
        assertEquals("Axelssons Spa shift complete", posted.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one wrapped by the tap's PendingIntent; the -1 default makes a
        // missing extra fail instead of matching.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(shift.id, tap.getLongExtra("report_shift_id", -1));
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("Shift report", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The first alarm was already fired, so this schedules a fresh one; the empty list after
        // cancel shows that the shift id alone finds and removes it.
        AlarmScheduler.schedule(context, shift);
        AlarmScheduler.cancel(context, shift.id);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void noAlarmForACompletedOrPastShift() {
        Shift done = save(Shift.AIRE, System.currentTimeMillis() + HOUR);
        // Completed is set only on the object passed to schedule, never saved, so the refusal
        // depends on that object's own flag.
        done.completed = true;
        AlarmScheduler.schedule(context, done);
        // This shift ended an hour ago, so it is refused as past.
        AlarmScheduler.schedule(context, save(Shift.AIRE, System.currentTimeMillis() - HOUR));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void promptFitsTheEmployerAndWhatWasSaved() {
        long end = System.currentTimeMillis();
        // With nothing more saved, each employer gets its own prompt.
        assertEquals("Add your shift hours and massage durations.", prompt(save(Shift.MASSAGE, end)));
        assertEquals("How many paid hours did you work?", prompt(save(Shift.AXEL, end)));
        assertEquals("Log the massage duration and how much you received.", prompt(save(Shift.THUMB, end)));
        assertEquals("How many paid hours did you work at Aire?", prompt(save(Shift.AIRE, end)));

        Shift detailed = save(Shift.AXEL, end);
        // Any saved massage minutes switch even an Axelssons shift, which normally asks for hours,
        // to the review wording.
        detailed.massageMinutesCsv = "30";
        DatabaseHelper database = new DatabaseHelper(context);
        database.updateShift(detailed);
        Shift completed = save(Shift.THUMB, end);
        completed.completed = true;
        database.updateShift(completed);
        database.close();
        assertEquals("Review the work details you saved and finish this shift report.", prompt(detailed));
        // A completed shift posts no notification, so prompt returns null.
        assertEquals(null, prompt(completed));
    }
}

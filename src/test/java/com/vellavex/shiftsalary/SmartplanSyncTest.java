/*
 * Tests the Smartplan calendar sync end to end. Before each test an HttpsServer is started over a
 * temporary folder, and publish writes an iCalendar body to the feed file that the sync requests;
 * deleting that file makes the request fail with HTTP 404. Syncs are started from the main
 * screen's button, from the settings dialog or by calling SmartplanFeedSync.syncNow directly, and
 * the tests check the reported counts, the stored shifts, the follow-up alarms and the values the
 * sync leaves in prefs.
 */
package com.vellavex.shiftsalary;

import static com.vellavex.shiftsalary.TestSupport.click;
import static com.vellavex.shiftsalary.TestSupport.root;
import static com.vellavex.shiftsalary.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SmartplanSyncTest {
    private static final long HOUR = 60L * 60L * 1000L;
    private static final long DAY = 24L * HOUR;
    /**
     * Formats an instant as an iCalendar UTC time, such as 20260301T090000Z.
     */
    private static final DateTimeFormatter UTC_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SecurityHelper.prefs(context);
    /**
     * Rounded up to the next whole hour, for example 10:17 becomes 11:00, so every event time
     * falls exactly on the hour.
     */
    private final long now = (System.currentTimeMillis() / HOUR + 1) * HOUR;
    private HttpsServer server;
    private Path feed;

    @Before
    public void startServer() throws Exception {
        server = StubHttpsServer.start(folder.getRoot().toPath());
        // The path the sync requests; deleting this file later produces the 404 case.
        feed = folder.getRoot().toPath().resolve("feeds/person/FEED_TOKEN/index");
        Files.createDirectories(feed.getParent());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void publish(String... events) throws Exception {
        // Lines end in CRLF, as in iCalendar files.
        String body = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + String.join("", events) + "END:VCALENDAR\r\n";
        Files.write(feed, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each event lasts six hours from its start, and any extra lines go in before END:VEVENT.
     */
    private static String event(String uid, long start, String... lines) {
        return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTART:" + UTC_TIME.format(Instant.ofEpochMilli(start))
                + "\r\nDTEND:" + UTC_TIME.format(Instant.ofEpochMilli(start + 6 * HOUR)) + "\r\n"
                + String.join("", lines) + "END:VEVENT\r\n";
    }

    private List<Shift> shifts() {
        DatabaseHelper database = new DatabaseHelper(context);
        List<Shift> shifts = database.getShifts();
        database.close();
        return shifts;
    }

    /**
     * The status view is looked up right after the click, while its text still starts with
     * "Syncing"; the loop then waits for the background sync to replace that text.
     */
    private static String syncFrom(View main, String trigger) throws InterruptedException {
        click(main, trigger);
        TextView status = view(main, "Syncing Smartplan");
        TestSupport.waitFor(() -> !status.getText().toString().startsWith("Syncing"));
        return status.getText().toString();
    }

    @Test
    public void syncAddsMovesAndCancelsShiftsThenRecordsA404() throws Exception {
        // Of the four events, the two future ones are added and the past one counts as skipped;
        // the event with no times appears in no count.
        publish(event("moved", now + DAY), event("gone", now + 2 * DAY), event("past", now - 3 * DAY),
                "BEGIN:VEVENT\r\nUID:untimed\r\nSUMMARY:No times\r\nEND:VEVENT\r\n");
        View main = root(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("Smartplan: 2 added, 0 updated, 0 cancelled, 1 skipped", syncFrom(main, "Sync Smartplan"));

        // Moving "moved" by two hours updates it, STATUS:CANCELLED cancels "gone", "new" is added
        // and "past" is skipped again.
        publish(event("moved", now + DAY + 2 * HOUR), event("gone", now + 2 * DAY, "STATUS:CANCELLED\r\n"),
                event("new", now + 3 * DAY), event("past", now - 3 * DAY));
        assertEquals("Smartplan: 1 added, 1 updated, 1 cancelled, 1 skipped", syncFrom(main, "Sync Smartplan"));
        List<Long> starts = shifts().stream().map(shift -> shift.startMillis).collect(Collectors.toList());
        // Shifts come back latest first, and the cancelled shift is no longer stored.
        assertEquals(List.of(now + 3 * DAY, now + DAY + 2 * HOUR), starts);
        assertTrue(view(main, Instant.ofEpochMilli(now + 3 * DAY).atZone(ZoneId.systemDefault()).toLocalDate().toString()).getText().toString().contains("Smartplan"));
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        List<Long> followUps = alarms.getScheduledAlarms().stream().map(alarm -> alarm.getTriggerAtMs()).sorted().collect(Collectors.toList());
        // Follow-ups fall half an hour after each end: "moved" ends at now + DAY + 2h + 6h, so its
        // alarm is at now + DAY + 8.5h; the cancelled shift has no alarm.
        assertEquals(List.of(now + DAY + 8 * HOUR + HOUR / 2, now + 3 * DAY + 6 * HOUR + HOUR / 2), followUps);
        // A sync that changed shifts also sets these two request timestamps.
        assertTrue(prefs.getLong("salary_budget_sync_requested", 0) > 0);
        assertTrue(prefs.getLong("live_runtime_sync_requested", 0) > 0);

        long lastSync = prefs.getLong("mk_smartplan_last_sync", 0);
        Files.delete(feed);
        assertEquals("Smartplan sync failed: Smartplan HTTP 404", syncFrom(main, "Sync Smartplan"));
        // A failed sync leaves the last successful sync time as it was and stores the error text.
        assertEquals(lastSync, prefs.getLong("mk_smartplan_last_sync", 0));
        assertEquals("Smartplan HTTP 404", prefs.getString("mk_smartplan_last_error", null));
    }

    @Test
    public void fullHistoryBackfillRemovesAnOldEmptyImport() throws Exception {
        publish(event("old", now + DAY));
        assertEquals(1, SmartplanFeedSync.syncNow(context).added);
        Shift old = shifts().get(0);
        // Moving the stored shift 100 days back and publishing the same UID at that time lets a
        // normal sync skip it, leaving one shift.
        old.startMillis = now - 100 * DAY;
        old.endMillis = old.startMillis + 6 * HOUR;
        DatabaseHelper database = new DatabaseHelper(context);
        database.updateShift(old);
        database.close();
        publish(event("old", old.startMillis));
        assertEquals(1, SmartplanFeedSync.syncNow(context).skipped);
        assertEquals(1, shifts().size());

        View main = root(Robolectric.buildActivity(MainActivity.class).setup().get());
        click(main, "Settings");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) view(root(dialog), "Import the full Smartplan history")).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView status = view(main, "Syncing Smartplan");
        // Polls the same way as syncFrom, because this sync is started by the dialog's button.
        TestSupport.waitFor(() -> !status.getText().toString().startsWith("Syncing"));
        assertEquals("Smartplan: 0 added, 0 updated, 1 cancelled, 0 skipped", status.getText().toString());
        assertTrue(shifts().isEmpty());
    }

    @Test
    public void parserReadsZonesDatesFoldedLinesAndTheFirstProperty() throws Exception {
        LocalDate day = LocalDate.now().plusDays(2);
        String date = day.format(DateTimeFormatter.BASIC_ISO_DATE);
        // The first event mixes a bare and a quoted TZID, an end without seconds, a second
        // DTSTART, and a folded SUMMARY continued by a line starting with whitespace, followed by
        // a second SUMMARY.
        publish("BEGIN:VEVENT\r\nUID:zoned\r\nDTSTART;TZID=America/New_York:" + date + "T090000\r\n"
                        + "DTEND;TZID=\"America/New_York\":" + date + "T1700\r\nDTSTART:" + date + "T010000Z\r\n"
                        + "SUMMARY:Morning\r\n  shift\r\nSUMMARY:Ignored\r\nEND:VEVENT\r\n",
                "BEGIN:VEVENT\r\nUID:all-day\r\nDTSTART;VALUE=DATE:" + day.plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)
                        + "\r\nDTEND;VALUE=DATE:" + day.plusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE) + "\r\nEND:VEVENT\r\n");
        // Both events are added, and shifts come back latest first, so index 1 is the zoned event
        // and index 0 is the all-day one.
        assertEquals(2, SmartplanFeedSync.syncNow(context).added);
        List<Shift> shifts = shifts();
        ZoneId newYork = ZoneId.of("America/New_York");
        ZoneId copenhagen = ZoneId.of("Europe/Copenhagen");
        // Times are read in New York, and the first DTSTART wins over the UTC one that follows it.
        assertEquals(day.atTime(9, 0).atZone(newYork).toInstant().toEpochMilli(), shifts.get(1).startMillis);
        assertEquals(day.atTime(17, 0).atZone(newYork).toInstant().toEpochMilli(), shifts.get(1).endMillis);
        // The folded lines join into "Morning shift" and the second SUMMARY is ignored; the note
        // is "Smartplan · " plus the summary.
        assertEquals("Smartplan · Morning shift", shifts.get(1).note);
        // All-day dates begin at midnight in Copenhagen, whatever the system zone.
        assertEquals(day.plusDays(1).atStartOfDay(copenhagen).toInstant().toEpochMilli(), shifts.get(0).startMillis);
        assertEquals(day.plusDays(2).atStartOfDay(copenhagen).toInstant().toEpochMilli(), shifts.get(0).endMillis);
        assertEquals("Smartplan", shifts.get(0).note);
    }
}

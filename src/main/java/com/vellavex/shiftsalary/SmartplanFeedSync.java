/*
 * Keeps locally stored massage shifts in step with a remote iCalendar feed, either on demand
 * through syncNow or every six hours through a persisted JobScheduler job whose onStartJob runs
 * syncNow on a worker thread. A sync downloads the feed over HTTPS, unfolds and parses its VEVENT
 * blocks into Event values, and then matches each event to a shift by a hashed source key.
 * Depending on that match and the event's state, the event is inserted, updated, linked, deleted
 * or skipped. The enabled flag and the last-sync, last-attempt and last-error values are shared
 * with callers through SecurityHelper.prefs. When anything changed, salary and runtime syncs are
 * requested afterwards.
 */
package com.vellavex.shiftsalary;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps massage shifts in the local database synchronized with a Smartplan ICS feed.
 */
public class SmartplanFeedSync extends JobService {
    /**
     * The job is scheduled and cancelled under this same id, so both calls must keep using it to
     * affect the same job.
     */
    public static final int JOB_ID = 43022;

    /**
     * One day is 86,400,000 ms, the unit used to build the sync window.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private static final long SIX_HOURS = 6L * 60L * 60L * 1000L;
    /**
     * This is 2 MiB, or 2,097,152 bytes; a download stops with an error as soon as its running
     * total passes it.
     */
    private static final long MAX_FEED_BYTES = 2L * 1024L * 1024L;
    /**
     * Used for all-day dates and for local times that carry no usable TZID.
     */
    private static final ZoneId DEFAULT_ZONE = ZoneId.of("Europe/Copenhagen");

    /**
     * Each event handled in a sync raises exactly one of the four counters, since every branch of
     * the loop ends in one increment. error stays null unless the sync threw.
     */
    public static final class Result {
        public int added;
        public int updated;
        public int cancelled;
        public int skipped;
        public String error;

        /**
         * Skipped events do not count, so a sync that only skips reports no change and triggers no
         * follow-up syncs.
         */
        public boolean changed() {
            return added + updated + cancelled > 0;
        }
    }

    private static final class Event {
        String uid;
        String recurrenceId;
        String status;
        String summary;
        long startMillis;
        long endMillis;
    }

    /**
     * The flag defaults to true, so sync is on until it is explicitly switched off.
     */
    public static boolean enabled(Context context) {
        return SecurityHelper.prefs(context).getBoolean("mk_smartplan_sync", true);
    }

    /**
     * The flag is stored first, because schedule reads it back and returns early when it is false.
     */
    public static void setEnabled(Context context, boolean enabled) {
        SecurityHelper.prefs(context).edit().putBoolean("mk_smartplan_sync", enabled).apply();
        if (enabled) schedule(context);
        else cancel(context);
    }

    /**
     * Nothing happens when sync is disabled or no scheduler service exists. Otherwise a periodic
     * job is built that needs any network and persists across reboots.
     */
    public static void schedule(Context context) {
        if (!enabled(context)) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, SmartplanFeedSync.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(SIX_HOURS)
                .build();
        // Scheduling failures are written to preferences instead of being thrown, so callers never
        // see them.
        try {
            scheduler.schedule(job);
        } catch (SecurityException | IllegalArgumentException error) {
            SecurityHelper.prefs(context).edit()
                    .putString("scheduler_last_error", error.getClass().getSimpleName() + ": " + error.getMessage())
                    .apply();
        }
    }

    public static void cancel(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    public static Result syncNow(Context context) {
        return syncNow(context, false);
    }

    /**
     * fullHistoryBackfill widens the look-back from 45 days to 730 days. Either way the window
     * reaches 365 days ahead.
     */
    public static Result syncNow(Context context, boolean fullHistoryBackfill) {
        Result result = new Result();
        // When sync is disabled, an all-zero Result is returned and no preferences are written.
        if (!enabled(context)) return result;
        SharedPreferences prefs = SecurityHelper.prefs(context);
        try {
            String feed = downloadFeed("https://feed.example/feeds/person/FEED_TOKEN/");
            List<Event> events = parseCalendar(feed);
            DatabaseHelper database = new DatabaseHelper(context);
            try {
                long now = System.currentTimeMillis();
                // For example, with the default window start at now minus 45 × 86,400,000 =
                // 3,888,000,000 ms.
                long windowStart = now - (fullHistoryBackfill ? 730L : 45L) * DAY;
                long windowEnd = now + 365L * DAY;
                for (Event event : events) {
                    // Events whose parsed start is at or before the epoch, or whose end is not
                    // after their start, cannot form a shift.
                    if (event.startMillis <= 0 || event.endMillis <= event.startMillis) {
                        result.skipped++;
                        continue;
                    }
                    // An event is kept if any part of it overlaps the window, not only if it lies
                    // wholly inside it.
                    if (event.endMillis < windowStart || event.startMillis > windowEnd) {
                        result.skipped++;
                        continue;
                    }
                    // The key is deterministic, so the same feed event maps to the same stored
                    // shift on every run.
                    String source = sourceKey(event);
                    Shift existing = database.getShiftBySource(source);
                    boolean cancelled = "CANCELLED".equalsIgnoreCase(event.status);
                    boolean finished = event.endMillis < now;

                    if (finished && existing == null) {
                        // Past events are only used to repair already imported shifts.
                        result.skipped++;
                        continue;
                    }

                    // A past shift that was imported but never filled in is removed and counted as
                    // cancelled. That means not completed, with no hours, no minute list and no
                    // earnings, whatever status the feed gives.
                    if (finished && existing != null && !existing.completed
                            && existing.shiftHours <= 0.0
                            && (existing.massageMinutesCsv == null || existing.massageMinutesCsv.trim().isEmpty())
                            && existing.earnedAmount <= 0.0) {
                        AlarmScheduler.cancel(context, existing.id);
                        database.deleteShift(existing.id);
                        result.cancelled++;
                        continue;
                    }

                    // A cancelled event removes only shifts that are not completed. Completed ones
                    // stay and the event counts as skipped.
                    if (cancelled) {
                        if (existing != null && !existing.completed) {
                            AlarmScheduler.cancel(context, existing.id);
                            database.deleteShift(existing.id);
                            result.cancelled++;
                        } else result.skipped++;
                        continue;
                    }

                    // Completed shifts are never changed by the feed. A shift counts as unchanged
                    // only if its employer is MASSAGE and both times match exactly.
                    if (existing != null) {
                        if (existing.completed) { result.skipped++; continue; }
                        boolean unchanged = Shift.MASSAGE.equals(existing.employer)
                                && existing.startMillis == event.startMillis
                                && existing.endMillis == event.endMillis;
                        if (unchanged) { result.skipped++; continue; }
                        // The alarm is cancelled before the times change and rescheduled after the
                        // update, so it follows the new times.
                        AlarmScheduler.cancel(context, existing.id);
                        existing.employer = Shift.MASSAGE;
                        existing.startMillis = event.startMillis;
                        existing.endMillis = event.endMillis;
                        existing.source = source;
                        database.updateShift(existing);
                        AlarmScheduler.schedule(context, existing);
                        result.updated++;
                        continue;
                    }

                    // An existing shift without a source key is adopted instead of creating a
                    // duplicate. Only its source is written, and its times and alarms are left as
                    // they are.
                    Shift unlinked = database.getUnlinkedSmartplanCandidate(Shift.MASSAGE, event.startMillis, event.endMillis);
                    if (unlinked != null && !unlinked.completed) {
                        unlinked.source = source;
                        database.updateShift(unlinked);
                        result.updated++;
                        continue;
                    }

                    // This guards against inserting a second shift with the same employer and
                    // times when linking did not apply, for example because the candidate was
                    // completed.
                    if (database.shiftExists(Shift.MASSAGE, event.startMillis, event.endMillis)) {
                        result.skipped++;
                        continue;
                    }

                    Shift shift = new Shift();
                    shift.employer = Shift.MASSAGE;
                    shift.startMillis = event.startMillis;
                    shift.endMillis = event.endMillis;
                    shift.source = source;
                    // A blank or missing summary leaves just the fixed label. Otherwise the label,
                    // a middle dot and the trimmed summary are joined.
                    shift.note = event.summary == null || event.summary.trim().isEmpty()
                            ? "Smartplan"
                            : "Smartplan · " + event.summary.trim();
                    // The row id from the insert is stored on the shift before scheduling, so the
                    // alarm refers to the saved row.
                    shift.id = database.insertShift(shift);
                    AlarmScheduler.schedule(context, shift);
                    result.added++;
                }
            } finally {
                // The database is closed even when a step in the loop throws.
                database.close();
            }
            // The sync time is recorded and the old error cleared only after every event has been
            // processed without an exception.
            prefs.edit().putLong("mk_smartplan_last_sync", System.currentTimeMillis())
                    .remove("mk_smartplan_last_error").apply();
            if (result.changed()) {
                SalaryBudgetSync.requestSync(context);
                LiveRuntimeSync.requestSync(context);
            }
        } catch (Exception error) {
            result.error = safeMessage(error);
            prefs.edit().putLong("mk_smartplan_last_attempt", System.currentTimeMillis())
                    .putString("mk_smartplan_last_error", result.error).apply();
        }
        return result;
    }

    private static String downloadFeed(String feedUrl) throws Exception {
        // A null or non-HTTPS address fails before any connection is opened.
        if (feedUrl == null || !feedUrl.startsWith("https://")) {
            throw new IllegalStateException("Smartplan feed is not configured");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "text/calendar,text/plain;q=0.9,*/*;q=0.5");
            // Asking for identity encoding means the counted bytes are the raw body that is later
            // decoded.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "ShiftSalary/0.3.9");
            int status = connection.getResponseCode();
            // Any status outside 200–299 becomes an exception whose message carries the code.
            if (status < 200 || status > 299) {
                throw new IllegalStateException("Smartplan HTTP " + status);
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) > 0) {
                    total += read;
                    // The limit is checked before writing, so the buffer never holds more than
                    // MAX_FEED_BYTES.
                    if (total > MAX_FEED_BYTES) {
                        throw new IllegalStateException("Smartplan feed is unexpectedly large");
                    }
                    output.write(buffer, 0, read);
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { connection.disconnect(); }
    }

    static List<Event> parseCalendar(String ics) {
        List<String> lines = unfold(ics == null ? "" : ics);
        List<Event> events = new ArrayList<>();
        Map<String, String> values = null;
        Map<String, Map<String, String>> parameters = null;
        for (String line : lines) {
            String trimmed = line.trim();
            // Each BEGIN starts fresh maps, so an event left without END is discarded when the
            // next one begins.
            if ("BEGIN:VEVENT".equalsIgnoreCase(trimmed)) {
                values = new HashMap<>();
                parameters = new HashMap<>();
                continue;
            }
            // An END with no open event is ignored. A finished event that eventFrom rejects is
            // dropped silently.
            if ("END:VEVENT".equalsIgnoreCase(trimmed)) {
                if (values != null) {
                    Event event = eventFrom(values, parameters);
                    if (event != null) events.add(event);
                }
                values = null;
                parameters = null;
                continue;
            }
            // Properties outside VEVENT blocks, such as calendar-level or timezone lines, are
            // ignored.
            if (values == null) continue;
            int separator = line.indexOf(':');
            // Lines without a colon, or starting with one, carry no property name and are skipped.
            if (separator <= 0) continue;
            String rawName = line.substring(0, separator);
            String value = line.substring(separator + 1);
            // For example, "DTSTART;TZID=Europe/Oslo:20240101T0900" gives the name DTSTART, the
            // parameters {TZID=Europe/Oslo} and the value 20240101T0900.
            String[] descriptor = rawName.split(";");
            String name = descriptor[0].trim().toUpperCase(Locale.ROOT);
            Map<String, String> eventParameters = new HashMap<>();
            for (int i = 1; i < descriptor.length; i++) {
                int equals = descriptor[i].indexOf('=');
                if (equals > 0) {
                    eventParameters.put(descriptor[i].substring(0, equals).trim().toUpperCase(Locale.ROOT),
                            descriptor[i].substring(equals + 1).trim().replace("\"", ""));
                }
            }
            // The first occurrence of a property wins, and later duplicates inside the same event
            // are ignored.
            if (!values.containsKey(name)) {
                values.put(name, value);
                parameters.put(name, eventParameters);
            }
        }
        return events;
    }

    /**
     * Returns null when DTSTART or DTEND is missing or either one fails to parse, which drops the
     * event.
     */
    private static Event eventFrom(Map<String, String> values, Map<String, Map<String, String>> parameters) {
        String startText = values.get("DTSTART");
        String endText = values.get("DTEND");
        if (startText == null || endText == null) return null;
        try {
            Event event = new Event();
            event.uid = unescape(values.get("UID"));
            event.recurrenceId = unescape(values.get("RECURRENCE-ID"));
            event.status = unescape(values.get("STATUS"));
            event.summary = unescape(values.get("SUMMARY"));
            event.startMillis = parseDateTime(startText, parameters.get("DTSTART"));
            event.endMillis = parseDateTime(endText, parameters.get("DTEND"));
            return event;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static long parseDateTime(String text, Map<String, String> parameters) {
        String value = text.trim();
        // An eight-digit value is an all-day date taken as midnight in the default zone.
        if (value.matches("^\\d{8}$")) {
            return LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE)
                    .atStartOfDay(DEFAULT_ZONE).toInstant().toEpochMilli();
        }
        // A UTC value of 16 characters, such as 20240101T120000Z, includes seconds. Shorter ones
        // are read without seconds.
        if (value.endsWith("Z")) {
            DateTimeFormatter formatter = value.length() == 16
                    ? DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX", Locale.ROOT)
                    : DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmX", Locale.ROOT);
            return Instant.from(formatter.parse(value)).toEpochMilli();
        }
        ZoneId zone = DEFAULT_ZONE;
        String zoneId = parameters == null ? null : parameters.get("TZID");
        // An unknown TZID falls back to the default zone instead of failing the event.
        if (zoneId != null && !zoneId.trim().isEmpty()) {
            try { zone = ZoneId.of(zoneId.trim()); } catch (Exception ignored) { zone = DEFAULT_ZONE; }
        }
        // A local value of 15 or more characters, such as 20240101T090000, is read with seconds,
        // and anything shorter as hours and minutes only.
        DateTimeFormatter formatter = value.length() >= 15
                ? DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss", Locale.ROOT)
                : DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmm", Locale.ROOT);
        return ZonedDateTime.of(LocalDateTime.parse(value, formatter), zone).toInstant().toEpochMilli();
    }

    private static List<String> unfold(String data) {
        // CRLF and lone CR are both turned into LF. The -1 limit keeps empty trailing lines
        // instead of dropping them.
        String[] raw = data.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        List<String> out = new ArrayList<>();
        for (String line : raw) {
            // A line starting with a space or tab is joined to the previous line after removing
            // that one leading character. A continuation with nothing before it is kept as its own
            // line.
            if ((line.startsWith(" ") || line.startsWith("\t")) && !out.isEmpty()) {
                out.set(out.size() - 1, out.get(out.size() - 1) + line.substring(1));
            } else out.add(line);
        }
        return out;
    }

    /**
     * The key is the UID plus the recurrence id, so separate occurrences of one series stay
     * distinct. When both are blank it falls back to start, end and summary. The first 16 bytes of
     * the SHA-256 digest become 32 hex characters after a fixed prefix.
     */
    private static String sourceKey(Event event) throws Exception {
        String uid = event.uid == null ? "" : event.uid.trim();
        String recurrence = event.recurrenceId == null ? "" : event.recurrenceId.trim();
        String base = uid + (recurrence.isEmpty() ? "" : "|" + recurrence);
        if (base.isEmpty()) base = event.startMillis + "|" + event.endMillis + "|" + event.summary;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(base.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(32);
        for (int i = 0; i < 16; i++) hex.append(String.format(Locale.ROOT, "%02x", bytes[i]));
        return "smartplan:" + hex;
    }

    private static String unescape(String value) {
        if (value == null) return null;
        // Turns iCalendar text escapes back into newlines, commas, semicolons and backslashes.
        return value.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\");
    }

    private static String safeMessage(Exception error) {
        String message = error.getMessage();
        // When the exception has no usable message, its simple class name, such as
        // NullPointerException, is stored instead.
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }

    /**
     * The sync runs off the main thread. Returning true tells the system the job is still running
     * until jobFinished is called, and passing false there asks for no retry.
     */
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            syncNow(getApplicationContext());
            jobFinished(params, false);
        }, "ShiftSalarySmartplanSync").start();
        return true;
    }

    /**
     * Returning true asks the system to reschedule the job if it is stopped early. The worker
     * thread itself is not interrupted.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}

/*
 * Handles a broadcast that carries a shift id. It loads the shift and, only if the shift exists
 * and is not completed, posts a notification whose wording depends on what details are already
 * saved. Tapping the notification opens MainActivity with that id under "report_shift_id". The
 * channel is created before each post.
 */
package com.vellavex.shiftsalary;

import static com.vellavex.shiftsalary.Shift.AIRE;
import static com.vellavex.shiftsalary.Shift.AXEL;
import static com.vellavex.shiftsalary.Shift.THUMB;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShiftNotificationReceiver extends BroadcastReceiver {
    public static final String CHANNEL_ID = "shift_followups";

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the extra is missing, the id defaults to -1.
        long shiftId = intent.getLongExtra("shift_id", -1);
        DatabaseHelper database = new DatabaseHelper(context);
        Shift shift = database.getShift(shiftId);
        database.close();
        if (shift == null || shift.completed) return;

        // On Android 8 and later a notification needs an existing channel. Creating one that
        // already exists with the same id does not add a duplicate.
        createChannel(context);
        Intent main = new Intent(context, MainActivity.class);
        main.putExtra("report_shift_id", shiftId);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Masking clears the sign bit, so the code is never negative; id 7 gives 7. The same value
        // serves as both the PendingIntent request code and the notification id.
        int requestCode = (int) (shiftId & Integer.MAX_VALUE);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this code, and
        // FLAG_IMMUTABLE keeps other apps from altering the intent.
        PendingIntent content = PendingIntent.getActivity(context, requestCode, main,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Any saved hours, minutes or amount above zero switches the text to the review prompt.
        // For example, 6 hours with no minutes and no amount counts as having details.
        boolean hasDetails = shift.shiftHours > 0
                || SalaryUtils.totalMinutes(shift.massageMinutesCsv) > 0
                || shift.earnedAmount > 0;
        String prompt = hasDetails
                ? "Review the work details you saved and finish this shift report."
                : AXEL.equals(shift.employer)
                    ? "How many paid hours did you work?"
                    : THUMB.equals(shift.employer)
                        ? "Log the massage duration and how much you received."
                    : AIRE.equals(shift.employer)
                        ? "How many paid hours did you work at Aire?"
                        : "Add your shift hours and massage durations.";
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(shift.employerName() + " shift complete")
                .setContentText(prompt)
                .setStyle(new Notification.BigTextStyle().bigText(prompt))
                .setAutoCancel(true)
                .setContentIntent(content)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification for this shift instead
        // of adding a second one.
        if (manager != null) manager.notify(requestCode, notification);
    }

    /**
     * Public, so that other code can also register the channel before posting to it.
     */
    public static void createChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Questions shown 30 minutes after a scheduled shift");
            manager.createNotificationChannel(channel);
        }
    }
}

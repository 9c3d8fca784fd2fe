package com.vellavex.shiftsalary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the follow-up alarm that asks how a shift went, 30 minutes after it ends.
 */
public final class AlarmScheduler {
    private static final long FOLLOW_UP_DELAY = 30L * 60L * 1000L;

    private AlarmScheduler() {}

    /**
     * A completed shift, or one whose follow-up time has passed, gets no alarm.
     */
    public static void schedule(Context context, Shift shift) {
        long at = shift.endMillis + FOLLOW_UP_DELAY;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null || shift.completed || at <= System.currentTimeMillis()) return;
        manager.set(AlarmManager.RTC_WAKEUP, at, followUp(context, shift.id));
    }

    public static void cancel(Context context, long shiftId) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) manager.cancel(followUp(context, shiftId));
    }

    private static PendingIntent followUp(Context context, long shiftId) {
        Intent intent = new Intent(context, ShiftNotificationReceiver.class);
        intent.putExtra("shift_id", shiftId);
        // The same masked code as the receiver uses, so one shift has one alarm.
        return PendingIntent.getBroadcast(context, (int) (shiftId & Integer.MAX_VALUE), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

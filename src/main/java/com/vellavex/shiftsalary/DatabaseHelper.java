package com.vellavex.shiftsalary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One table, shifts, holding every field of a Shift.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TABLE = "shifts";
    private static final String UNLINKED = "employer = ? AND start_millis = ? AND end_millis = ?"
            + " AND (source IS NULL OR source = '')";

    public DatabaseHelper(Context context) {
        super(context, "shift_salary.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE shifts (id INTEGER PRIMARY KEY AUTOINCREMENT, start_millis INTEGER,"
                + " end_millis INTEGER, employer TEXT, shift_hours REAL, massage_minutes TEXT,"
                + " earned_amount REAL, completed INTEGER, source TEXT, note TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public Shift getShift(long id) {
        return first("id = ?", String.valueOf(id));
    }

    public Shift getShiftBySource(String source) {
        return first("source = ?", source);
    }

    /**
     * A shift of the same employer and times that no feed owns yet.
     */
    public Shift getUnlinkedSmartplanCandidate(String employer, long startMillis, long endMillis) {
        return first(UNLINKED, employer, String.valueOf(startMillis), String.valueOf(endMillis));
    }

    public boolean shiftExists(String employer, long startMillis, long endMillis) {
        return !query("employer = ? AND start_millis = ? AND end_millis = ?",
                employer, String.valueOf(startMillis), String.valueOf(endMillis)).isEmpty();
    }

    /**
     * Every shift, newest first.
     */
    public List<Shift> getShifts() {
        return query(null);
    }

    public long insertShift(Shift shift) {
        return getWritableDatabase().insert(TABLE, null, values(shift));
    }

    public void updateShift(Shift shift) {
        getWritableDatabase().update(TABLE, values(shift), "id = ?", new String[]{String.valueOf(shift.id)});
    }

    public void deleteShift(long id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    private Shift first(String selection, String... arguments) {
        List<Shift> shifts = query(selection, arguments);
        return shifts.isEmpty() ? null : shifts.get(0);
    }

    private List<Shift> query(String selection, String... arguments) {
        List<Shift> shifts = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, selection, arguments,
                null, null, "start_millis DESC, id DESC")) {
            while (cursor.moveToNext()) {
                Shift shift = new Shift();
                shift.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                shift.startMillis = cursor.getLong(cursor.getColumnIndexOrThrow("start_millis"));
                shift.endMillis = cursor.getLong(cursor.getColumnIndexOrThrow("end_millis"));
                shift.employer = cursor.getString(cursor.getColumnIndexOrThrow("employer"));
                shift.shiftHours = cursor.getDouble(cursor.getColumnIndexOrThrow("shift_hours"));
                shift.massageMinutesCsv = cursor.getString(cursor.getColumnIndexOrThrow("massage_minutes"));
                shift.earnedAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("earned_amount"));
                shift.completed = cursor.getInt(cursor.getColumnIndexOrThrow("completed")) != 0;
                shift.source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
                shift.note = cursor.getString(cursor.getColumnIndexOrThrow("note"));
                shifts.add(shift);
            }
        }
        return shifts;
    }

    private static ContentValues values(Shift shift) {
        ContentValues values = new ContentValues();
        values.put("start_millis", shift.startMillis);
        values.put("end_millis", shift.endMillis);
        values.put("employer", shift.employer);
        values.put("shift_hours", shift.shiftHours);
        values.put("massage_minutes", shift.massageMinutesCsv);
        values.put("earned_amount", shift.earnedAmount);
        values.put("completed", shift.completed ? 1 : 0);
        values.put("source", shift.source);
        values.put("note", shift.note);
        return values;
    }
}

/*
 * Stores hour-and-minute pairs in one SQLite table and returns them as Time objects. addTime
 * inserts a row, getAllTimes reads every row back in insertion order, and deleteTime removes rows
 * by value. OnlineQuran uses all three to replace the stored reading time.
 */
package ir.cyrenex.khatm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ir.cyrenex.khatm.database.moudle.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the daily reading times whose reminders AlarmManagerBroadcastReceiver arms.
 */
public class Database extends SQLiteOpenHelper {

    private static final String DB_NAME = "KhatmDB.db";
    private static final String TABLE_TIMES = "Times";

    public Database(Context context) {
        // Schema version 1. SQLiteOpenHelper calls onCreate only when the database file does not
        // yet exist.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_TIMES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER, min INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Time> getAllTimes() {
        List<Time> times = new ArrayList<>();
        // Only hour and min are fetched, ordered by the autoincrement id so the oldest row comes
        // first. OnlineQuran shows that row as times.get(0).
        Cursor cursor = getReadableDatabase().query(TABLE_TIMES, new String[]{"hour", "min"}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            // Index 0 is hour and index 1 is min because they follow the order of the projection
            // above, not the table's column order.
            times.add(new Time(cursor.getInt(0), cursor.getInt(1)));
        }
        cursor.close();
        return times;
    }

    public void addTime(Time time) {
        ContentValues values = new ContentValues();
        values.put("hour", time.getHour());
        values.put("min", time.getMin());
        getWritableDatabase().insert(TABLE_TIMES, null, values);
    }

    /**
     * Matches by value, not by id, so one call removes every row with this hour and minute,
     * including duplicates that addTime let in.
     */
    public void deleteTime(Time time) {
        getWritableDatabase().delete(TABLE_TIMES, "hour = ? AND min = ?",
                new String[]{String.valueOf(time.getHour()), String.valueOf(time.getMin())});
    }
}

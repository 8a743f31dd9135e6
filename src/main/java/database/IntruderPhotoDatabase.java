/*
 * Stores intruder photo records in an SQLite table and returns them as IntruderRecord objects in
 * insertion order; rows are added one at a time and removed by path.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.gallery.IntruderRecord;

/**
 * The intruder selfies: one row per photo with its path, the time text and the locked app's name.
 */
public class IntruderPhotoDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "intruders";

    public IntruderPhotoDatabase(Context context) {
        // Schema version 1; the helper creates the table on first open through onCreate.
        super(context, "intruders.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, time TEXT, app_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addPhoto(String path, String time, String appName) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("time", time);
        values.put("app_name", appName);
        // Each call adds a new row, even when the same path is already stored.
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Oldest first.
     */
    public ArrayList<IntruderRecord> getAll() {
        ArrayList<IntruderRecord> records = new ArrayList<>();
        // Ordering by the autoincrement id gives insertion order, oldest first.
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"path", "time", "app_name"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 path, 1 time, 2 app_name.
                records.add(new IntruderRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        return records;
    }

    public void deleteEntry(String path) {
        // Removes every row holding this path, so duplicate rows go together.
        getWritableDatabase().delete(TABLE, "path = ?", new String[]{path});
    }
}

/*
 * Keeps browser history in SQLite; adding a page first deletes any row with the same URL, so the
 * list holds each URL once and ordering by id puts the latest visit last.
 */
package download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The browser's history: one row per visited page, title and URL, oldest first. A revisit
 * replaces the page's earlier row, so each URL stands once and moves to the newest end.
 */
public class HistoryDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "history";

    public HistoryDatabase(Context context) {
        super(context, "browser_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A schema change drops every stored visit and starts an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void addHistory(String title, String url) {
        // Deleting first and then inserting gives the revisit a new, higher autoincrement id,
        // which moves it to the newest end of getAllHistory.
        deleteHistory(url);
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        getWritableDatabase().insert(TABLE, null, values);
    }

    /** Every visit as a NamePair of title (key) and URL (value), oldest first. */
    public ArrayList<NamePair> getAllHistory() {
        ArrayList<NamePair> history = new ArrayList<>();
        // "id ASC" sorts by insertion, so the last element is the newest visit.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"title", "url"}, null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                history.add(new NamePair(cursor.getString(0), cursor.getString(1)));
            }
        }
        return history;
    }

    public void deleteHistory(String url) {
        // URLs are matched exactly; a URL differing only in a trailing slash counts as another
        // page.
        getWritableDatabase().delete(TABLE, "url = ?", new String[]{url});
    }

    /** Removes every row; false when the database could not be written. */
    public boolean clearHistory() {
        try {
            getWritableDatabase().delete(TABLE, null, null);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}

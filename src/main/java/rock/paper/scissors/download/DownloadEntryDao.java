/*
 * Persists download entries in the tb_download SQLite table. update writes an entry's scalar
 * fields and serializes its block maps to JSON with Gson. queryEntry reads a row back and parses
 * those JSON columns with type tokens. Both methods go through the helper's writable database.
 */
package rock.paper.scissors.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.single.mod.lib.ndownload.DownloadEntry;

public final class DownloadEntryDao {
    public static DownloadEntryDao instance;
    public final Gson gson;
    public final DownloadDatabaseHelper dbHelper;

    public DownloadEntryDao(Context cxt) {
        dbHelper = new DownloadDatabaseHelper(cxt);
        gson = new Gson();
    }

    public final void update(DownloadEntry entry) {
        ContentValues values = new ContentValues();
        values.put("id", entry.id);
        values.put("url", entry.url);
        values.put("contentLength", entry.contentLength);
        values.put("currentLength", entry.currentLength);
        values.put("threadCount", entry.downloadThreadSize);
        // the column stores 0 when ranges are supported
        values.put("isSupportRange", (entry.isRangeSupported ? 0 : 1));
        values.put("blockCount", entry.blockCount);
        values.put("blockLength", entry.blockLength);
        values.put("blockRanges", gson.toJson(entry.blockRanges));
        values.put("blockDownloadedRanges", gson.toJson(entry.blockDownloadedRanges));
        values.put("blockCompletions", gson.toJson(entry.blockCompletions));
        values.put("downloadElapsedTime", entry.downloadElapsedTime);
        values.put("lastDownloadPeriod", entry.lastDownloadPeriod);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Only an existing row with a matching id changes; update inserts nothing, so an entry
        // without a row stays unsaved.
        database.update("tb_download", values, " id=?", new String[]{entry.id});
    }

    public final DownloadEntry queryEntry(String id) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor query = database.rawQuery("SELECT * from tb_download WHERE id=?",
                new String[]{id});
        DownloadEntry entry = null;
        // If several rows share the id the last one wins, and with no row the method returns null.
        while (query.moveToNext()) {
            // obtain builds the entry from id and url, and every other field is then filled from
            // its own column.
            entry = DownloadEntry.obtain(query.getString(query.getColumnIndexOrThrow("id")),
                    query.getString(query.getColumnIndexOrThrow("url")));

            entry.contentLength = query.getLong(query.getColumnIndexOrThrow("contentLength"));
            entry.currentLength = query.getLong(query.getColumnIndexOrThrow("currentLength"));
            entry.downloadThreadSize = query.getInt(query.getColumnIndexOrThrow("threadCount"));
            // The type tokens keep the generic map types that Gson would otherwise lose to
            // erasure; a null column yields a null map.
            entry.blockRanges = gson.fromJson(
                    query.getString(query.getColumnIndexOrThrow("blockRanges")), new DownloadPairMapToken().getType());
            entry.blockDownloadedRanges = gson.fromJson(query.getString(query.getColumnIndexOrThrow("blockDownloadedRanges")),
                    new DownloadedRangesTypeToken().getType());
            entry.blockCompletions = gson.fromJson(query.getString(query.getColumnIndexOrThrow("blockCompletions")),
                    new IntBooleanMapToken().getType());
            // This must mirror the inverted encoding in update, or a reloaded entry would flip its
            // range support.
            entry.isRangeSupported = query.getInt(query.getColumnIndexOrThrow("isSupportRange")) == 0;
            entry.blockLength = query.getLong(query.getColumnIndexOrThrow("blockLength"));
            entry.blockCount = query.getInt(query.getColumnIndexOrThrow("blockCount"));
            entry.downloadElapsedTime = query.getInt(query.getColumnIndexOrThrow("downloadElapsedTime"));

            entry.lastDownloadPeriod = query.getString(query.getColumnIndexOrThrow("lastDownloadPeriod"));
        }
        // The cursor is closed before returning because the entry has already been fully copied
        // out of it.
        query.close();
        return entry;
    }
}

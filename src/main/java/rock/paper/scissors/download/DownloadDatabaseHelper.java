/*
 * Creates and upgrades the SQLite database "download.db", which has one tb_download row per
 * download keyed by a text id. It stores lengths, block layout and timing for each download.
 * onCreate builds the complete version-2 table in one statement. onUpgrade handles only the step
 * from version 1 to 2, adding the two columns that version 1 lacks.
 */
package rock.paper.scissors.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

@SuppressWarnings("all")
public final class DownloadDatabaseHelper extends SQLiteOpenHelper {
    public DownloadDatabaseHelper(Context context) {
        // Version 2 must match the columns built in onCreate, and onUpgrade only knows how to
        // reach it from version 1.
        super(context, "download.db", null, 2);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE tb_download  (");
            builder.append("id  TEXT NOT NULL,");
            builder.append("url  TEXT,");
            builder.append("contentLength  INTEGER DEFAULT 0,");
            builder.append("currentLength  INTEGER DEFAULT 0,");
            builder.append("threadCount INTEGER DEFAULT 0,");
            builder.append("blockRanges  TEXT,");
            builder.append("blockCompletions  TEXT,");
            builder.append("blockDownloadedRanges  TEXT,");
            builder.append("isSupportRange  INTEGER,");
            builder.append("blockLength  INTEGER,");
            builder.append("blockCount  INTEGER,");
            builder.append("downloadElapsedTime  INTEGER,");
            builder.append("lastDownloadPeriod  TEXT,");
            builder.append("PRIMARY KEY (id)");
            builder.append(");");
            db.execSQL(builder.toString());
        } catch (SQLiteException e) {
            // The exception is printed and swallowed, so a failed create leaves no table and the
            // caller sees no error.
            e.printStackTrace();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any other pair of versions leaves the schema unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            // SQLite needs a default when adding a NOT NULL column, which also fills existing rows
            // with 0.
            db.execSQL("ALTER TABLE tb_download add downloadElapsedTime INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE tb_download add lastDownloadPeriod TEXT");
        }
    }
}

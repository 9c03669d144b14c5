/*
 * Opens the app's SQLite database through SQLiteOpenHelper, creating the basket, book, bookmark
 * and news tables on first use and migrating version 1 data to version 2. It then serves book
 * lookups and deletions keyed by internal_id. The constructor's getWritableDatabase call triggers
 * onCreate or onUpgrade, and both store the handle they receive in the database field, so the
 * migration and later queries use one connection. Integer state codes stored in the book table
 * become Seltatec enum values when a book is read.
 */
package de.seltatec.android.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.model.book.Seltatec;

import java.io.File;
import java.text.SimpleDateFormat;

public class DatabaseManager
        extends SQLiteOpenHelper {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    private static final String logTag = DatabaseManager.class.getSimpleName();

    private static String databaseName = "main_de.sqlite";

    private SeltatecAndroidApplication application;

    private SQLiteDatabase database;

    public DatabaseManager(SeltatecAndroidApplication application) {
        // Version 2 is the current schema. A missing file runs onCreate, and a version 1 file runs
        // onUpgrade.
        super(application, databaseName, null, 2);
        this.application = application;
        // Opening here runs onCreate or onUpgrade before this assignment, and those callbacks
        // already set the field. The assignment then stores the opened handle for later queries.
        this.database = getWritableDatabase();

        Log.i(logTag,
                "database: using writable database at path: "
                        + this.database.getPath());
    }

    /*
     * migrate database to version 2: recreate tables news and basket,
     * rebuild table book with the new columns and lower-case internal ids,
     * and rename the book files accordingly
     */
    private void migrateToVersion2(SQLiteDatabase db) {
        // Dropping discards any existing news and basket rows. The recreated definitions match
        // those in onCreate, so keep both in step when changing a table.
        this.database.execSQL("DROP TABLE IF EXISTS news");
        db.execSQL("CREATE TABLE 'news' ('id' INTEGER PRIMARY KEY NOT NULL, 'title' VARCHAR, 'link_external' VARCHAR, 'text_short' TEXT, 'text_long' TEXT, 'category' VARCHAR, 'channel' VARCHAR, 'image_url_small' VARCHAR, 'image_url_large' VARCHAR, 'publication_date' DATETIME)");

        this.database.execSQL("DROP TABLE IF EXISTS basket");
        db.execSQL("CREATE TABLE 'basket' ('id' INTEGER PRIMARY KEY  NOT NULL ," + "'articlenumber' VARCHAR," + "'title' VARCHAR," + "'subtitle' VARCHAR," + "'description' VARCHAR," + "'imageurl' VARCHAR, " + "'packaging' VARCHAR,"
                + "'price' DOUBLE NOT NULL ," + "'quantity' INTEGER," + "'unit' INTEGER NOT NULL  DEFAULT (1) , " + "'added' DATETIME, "
                + "'stockstate' INTEGER DEFAULT 0, 'stockdescription' VARCHAR, 'stockcount' INTEGER NOT NULL DEFAULT 0)");

        String tmpBookName = "book_tmp";
        // The old book table is renamed rather than dropped so its rows can be copied into the new
        // layout. The temporary table is dropped at the end.
        db.execSQL("ALTER TABLE 'book' RENAME TO '" + tmpBookName + "'");
        db.execSQL("CREATE TABLE 'book' " + "('id' INTEGER PRIMARY KEY NOT NULL ," + "'internal_id' VARCHAR," + "'version' VARCHAR," + "'title' VARCHAR," + "'description' VARCHAR," + "'category' VARCHAR,"
                + "'valid_from' DATETIME NOT NULL," + "'valid_to' DATETIME NOT NULL," + "'cover_url' VARCHAR," + "'download_url' VARCHAR," + "'download_size' INTEGER," + "'state' INTEGER," + "'state_installation' INTEGER, "
                + "'is_public' BOOL NOT NULL  DEFAULT 0, " + "'latestversion' VARCHAR, " + "'permissions'  VARCHAR NOT NULL DEFAULT '', "
                + "'price' DOUBLE DEFAULT 0 NOT NULL, " + "'paid' INTEGER NOT NULL DEFAULT 0, "
                + "'subscriptions' VARCHAR NOT NULL DEFAULT '', " + "'download_id' INTEGER, " + "'insert_date' DATETIME NOT NULL"
                + ")");

        // SELECT * lets getColumnIndex find each version 1 column by name.
        Cursor cursor = database.rawQuery("SELECT * FROM '" + tmpBookName + "'", null);
        while (cursor.moveToNext()) {
            String book_id = cursor.getString(cursor.getColumnIndex("internal_id"));
            // Ids are lower-cased with the default locale, and the book's zip file and directory
            // under booksPath are renamed to match. For example, ABC12.zip becomes abc12.zip and
            // the ABC12 directory becomes abc12. Each rename is attempted only when its source
            // exists.
            String new_book_id = book_id.toLowerCase();

            String source = application.booksPath + File.separator + book_id;
            String sourceZip = source + ".zip";
            String target = application.booksPath + File.separator + new_book_id;
            String targetZip = target + ".zip";
            if (new File(sourceZip).exists()) {
                new File(sourceZip).renameTo(new File(targetZip));
            }
            if (new File(source).exists()) {
                new File(source).renameTo(new File(target));
            }

            // Old columns are copied under the same names with the id kept. Columns new in version
            // 2 get fixed starting values: latestversion "1.0", empty permissions and
            // subscriptions, and price and paid 0. As a result, getBook reports every migrated
            // book as inactive.
            ContentValues data = new ContentValues();
            data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
            data.put("internal_id", new_book_id);
            data.put("version", cursor.getString(cursor.getColumnIndex("version")));
            data.put("title", cursor.getString(cursor.getColumnIndex("title")));
            data.put("description", cursor.getString(cursor.getColumnIndex("description")));
            data.put("category", cursor.getString(cursor.getColumnIndex("category")));
            data.put("valid_from", cursor.getString(cursor.getColumnIndex("valid_from")));
            data.put("valid_to", cursor.getString(cursor.getColumnIndex("valid_to")));
            data.put("cover_url", cursor.getString(cursor.getColumnIndex("cover_url")));
            data.put("download_url", cursor.getString(cursor.getColumnIndex("download_url")));
            data.put("download_size", cursor.getInt(cursor.getColumnIndex("download_size")));
            data.put("state", cursor.getInt(cursor.getColumnIndex("state")));
            data.put("state_installation", cursor.getInt(cursor.getColumnIndex("state_installation")));
            data.put("is_public", cursor.getInt(cursor.getColumnIndex("is_public")));
            data.put("latestversion", "1.0");
            data.put("permissions", "");
            data.put("price", new Double(0.0));
            data.put("paid", 0);
            data.put("subscriptions", "");
            data.put("download_id", cursor.getInt(cursor.getColumnIndex("download_id")));
            data.put("insert_date", cursor.getString(cursor.getColumnIndex("insert_date")));
            db.insert("book", null, data);
        }
        cursor.close();
        // Dropped only after every row has been copied and the cursor is closed.
        this.database.execSQL("DROP TABLE IF EXISTS " + tmpBookName);
    }

    /**
     * Maps stored codes 0 to 4 onto StateGeneral in that order. Any other code, such as 7, falls
     * back to StateGeneralDefault, the same as 0.
     */
    private Seltatec.StateGeneral parseStateGeneral(int stateGeneral) {
        if (stateGeneral == 0)
            return Seltatec.StateGeneral.StateGeneralDefault;
        if (stateGeneral == 1)
            return Seltatec.StateGeneral.StateGeneralNew;
        if (stateGeneral == 2)
            return Seltatec.StateGeneral.StateGeneralExpired;
        if (stateGeneral == 3)
            return Seltatec.StateGeneral.StateGeneralDeleted;
        if (stateGeneral == 4)
            return Seltatec.StateGeneral.StateGeneralUpdateAvailable;
        return Seltatec.StateGeneral.StateGeneralDefault;
    }

    /**
     * Codes 0 to 3 map to pending, downloading, downloaded and unzipped. Unknown codes count as
     * pending, like 0.
     */
    private Seltatec.StateInstallation parseStateInstallation(int stateInstallation) {
        if (stateInstallation == 0)
            return Seltatec.StateInstallation.StateInstallationPending;
        if (stateInstallation == 1)
            return Seltatec.StateInstallation.StateInstallationDownloading;
        if (stateInstallation == 2)
            return Seltatec.StateInstallation.StateInstallationDownloaded;
        if (stateInstallation == 3)
            return Seltatec.StateInstallation.StateInstallationUnzipped;
        return Seltatec.StateInstallation.StateInstallationPending;
    }

    /*
     * DELETE
     */

    public void deleteBook(String bookId) {
        // Removes every row with that internal_id. Only the database changes here, and no book
        // file is renamed or removed.
        database.delete("book", "internal_id=?", new String[] { bookId });
    }

    /*
     * BOOK
     */

    /**
     * Loads the book with the given internal id from the database, or null if there is none.
     */
    public Seltatec getBook(String bookId) {
        // Matches internal_id exactly under SQLite's default case-sensitive comparison. Migrated
        // rows hold lower-case ids, so a lookup must use the lower-case form.
        Cursor cursor = database.query("book", new String[] { "internal_id", "title", "state", "state_installation" }, "internal_id=?", new String[] { bookId }, null, null, null, null);
        Seltatec book = null;
        if (cursor != null && cursor.getCount() > 0) {
            // If several rows share the id, only the first returned row is used.
            cursor.moveToFirst();
            book = new Seltatec();
            book.setBookId(cursor.getString(0));
            book.setTitle(cursor.getString(1));
            book.setGeneralState(parseStateGeneral(cursor.getInt(2)));
            book.setInstallationState(parseStateInstallation(cursor.getInt(3)));
            // The paid flag comes from a second query. The book is active only when paid is
            // non-zero, so a value of 0 or no row gives false.
            Cursor paid = database.rawQuery("SELECT paid FROM book WHERE internal_id=?", new String[] { bookId });
            book.setActive(paid.moveToFirst() && paid.getInt(0) != 0);
            paid.close();
        }
        // Closed on both paths. The null check covers a query that yielded no cursor.
        if (cursor != null)
            cursor.close();
        return book;
    }

    /*
     * GENERAL
     */

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("SELTATEC", "creating new database");
        try {
            // Set first so the handle is in place while the tables are created, before the
            // constructor's getWritableDatabase returns.
            this.database = db;
            db.execSQL("CREATE TABLE 'basket' ('id' INTEGER PRIMARY KEY  NOT NULL ," + "'articlenumber' VARCHAR," + "'title' VARCHAR," + "'subtitle' VARCHAR," + "'description' VARCHAR," + "'imageurl' VARCHAR, " + "'packaging' VARCHAR,"
                    + "'price' DOUBLE NOT NULL ," + "'quantity' INTEGER," + "'unit' INTEGER NOT NULL  DEFAULT (1) , " + "'added' DATETIME, "
                    + "'stockstate' INTEGER DEFAULT 0, 'stockdescription' VARCHAR, 'stockcount' INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE 'book' " + "('id' INTEGER PRIMARY KEY NOT NULL ," + "'internal_id' VARCHAR," + "'version' VARCHAR," + "'title' VARCHAR," + "'description' VARCHAR," + "'category' VARCHAR,"
                    + "'valid_from' DATETIME NOT NULL," + "'valid_to' DATETIME NOT NULL," + "'cover_url' VARCHAR," + "'download_url' VARCHAR," + "'download_size' INTEGER," + "'state' INTEGER," + "'state_installation' INTEGER, "
                    + "'is_public' BOOL NOT NULL  DEFAULT 0, " + "'latestversion' VARCHAR, " + "'permissions'  VARCHAR NOT NULL DEFAULT '', "
                    + "'price' DOUBLE DEFAULT 0 NOT NULL, " + "'paid' INTEGER NOT NULL DEFAULT 0, "
                    + "'subscriptions' VARCHAR NOT NULL DEFAULT '', " + "'download_id' INTEGER, " + "'insert_date' DATETIME NOT NULL"
                    + ")");
            db.execSQL("CREATE TABLE 'bookmark' ('id' INTEGER PRIMARY KEY  NOT NULL ,'book_id' VARCHAR NOT NULL ,'title' VARCHAR,'page' INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE 'news' ('id' INTEGER PRIMARY KEY NOT NULL, 'title' VARCHAR, 'link_external' VARCHAR, 'text_short' TEXT, 'text_long' TEXT, 'category' VARCHAR, 'channel' VARCHAR, 'image_url_small' VARCHAR, 'image_url_large' VARCHAR, 'publication_date' DATETIME)");
        } catch (SQLException e) {
            // A failing CREATE is only logged, which skips the remaining statements. Because the
            // exception does not leave onCreate, opening the database still succeeds.
            Log.e(logTag, logTag, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(logTag, "upgrading database from version " + oldVersion + " to " + newVersion);
        // migrateToVersion2 runs some statements through the field and others through db, so the
        // field must point at db first.
        this.database = db;

        // Only a version 1 file is migrated. Any other older version passes through unchanged.
        if (oldVersion == 1) {
            migrateToVersion2(db);
        }
    }
}

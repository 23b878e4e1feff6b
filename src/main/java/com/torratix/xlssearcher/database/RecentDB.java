/*
 * SQLite helper for the recent-files table. One shared instance keeps a static open database, and
 * every query first calls checkOpen, which reopens it after close. All addRec overloads end in one
 * method that sets name, parent, URI and the current time. That method updates the row already
 * matching the URI when asked to and it exists, and inserts otherwise.
 */
package com.torratix.xlssearcher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;

public class RecentDB extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static RecentDB instance;
    private static SQLiteDatabase db;

    private RecentDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * An empty filter returns every row. Otherwise a row matches when its name or parent contains
     * the filter; for example "rep" becomes "%rep%". The filter must not be null, and sortType
     * must be 0 to 3.
     */
    Cursor getAllData(String filter, int sortType) {
        String selection = null;
        String[] selectionArgs = null;
        if (!filter.isEmpty()) {
            selection = DBSchema.NAME + " LIKE ? OR " + DBSchema.PARENT + " LIKE ?";
            String pattern = "%" + filter + "%";
            selectionArgs = new String[]{pattern, pattern};
        }
        String orderBy = DBSchema.sortTypes[sortType];
        checkOpen();
        return db.query(DBSchema.TBL_RECENT, null, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Returns -1 when no row has this URI.
     */
    long getID(String uri) {
        checkOpen();
        Cursor cursor = db.query(DBSchema.TBL_RECENT, new String[]{DBSchema._ID}, DBSchema.URI + "=?", new String[]{uri}, null, null, null, null);
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(DBSchema._ID));
            cursor.close();
            return id;
        }
        cursor.close();
        return -1;
    }

    long addRec(String uri, boolean isExisting) {
        return addRec(Uri.parse(uri), isExisting);
    }

    long addRec(Uri uri, boolean isExisting) {
        // The URI's path becomes the File whose name and parent are stored, while the full URI
        // string is kept as the key.
        return addRec(new File(uri.getPath()), uri.toString(), isExisting);
    }

    long addRec(File file, boolean isExisting) {
        return addRec(file, Uri.fromFile(file).toString(), isExisting);
    }

    long addRec(File file, String uri, boolean isExisting) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBSchema.NAME, file.getName());
        contentValues.put(DBSchema.PARENT, file.getParent());
        contentValues.put(DBSchema.URI, uri);
        contentValues.put(DBSchema.DATE, System.currentTimeMillis());
        // inserting Row
        checkOpen();
        long id = -1;
        if (isExisting) id = getID(uri);
        // Returns the new row id, or -1 if the insert fails, for example on a duplicate URI when
        // isExisting is false. The update path also returns -1, so callers count only newly added
        // rows.
        if (id==-1) return db.insert(DBSchema.TBL_RECENT, null, contentValues);
        db.update(DBSchema.TBL_RECENT, contentValues, DBSchema._ID + "=?", new String[]{Long.toString(id)});
        return -1;
    }

    void delRec(long id) {
        checkOpen();
        db.delete(DBSchema.TBL_RECENT, DBSchema._ID + " = " + id, null);
    }

    void delete() {
        checkOpen();
        db.delete(DBSchema.TBL_RECENT, null, null);
    }

    /**
     * Counts by loading every row and reading the cursor's size.
     */
    int getCount() {
        int count = 0;
        checkOpen();
        String countQuery = "SELECT  * FROM " + DBSchema.TBL_RECENT;
        Cursor cursor = db.rawQuery(countQuery, null);
        count = cursor.getCount();
        cursor.close();
        return count;
    }

    private void checkOpen() {
        if (!db.isOpen())
            db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBSchema.CREATE_TBL_RECENT);
    }

    /**
     * An upgrade drops the table, discarding all recent entries before recreating it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DBSchema.DROP_TBL + DBSchema.TBL_RECENT);
        onCreate(db);
    }

    @Override
    public synchronized void close() {
        // Closes only the shared database; the instance stays, so later calls reopen it through
        // checkOpen.
        if (null != instance && null != db && db.isOpen()) db.close();
    }

    /**
     * The first call creates the helper and opens the database; later calls ignore the context
     * passed in.
     */
    public static synchronized RecentDB getInstance(Context context) {
        if (null == instance) {
            instance = new RecentDB(context, DBSchema.DB_NAME, null, DATABASE_VERSION);
            db = instance.getWritableDatabase();
        }
        return instance;
    }
}

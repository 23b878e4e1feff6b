/*
 * Holds one file entry for the recent or found-file lists. It is built either from a row of the
 * recent table or from a File on disk. Serializable lets it be passed whole.
 */
package com.torratix.xlssearcher.database;

import android.database.Cursor;

import com.torratix.xlssearcher.store.SStore;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class MFile implements Serializable {
    // db fields
    public long _id;
    public String name;
    public String parent;
    public String uri;
    public String date;

    // not db fields
    public File orig;
    public long lastModified;

    public MFile(Cursor cursor) {
        this._id = cursor.getLong(cursor.getColumnIndex(DBSchema._ID));
        this.name = cursor.getString(cursor.getColumnIndex(DBSchema.NAME));
        this.parent = cursor.getString(cursor.getColumnIndex(DBSchema.PARENT));
        this.uri = cursor.getString(cursor.getColumnIndex(DBSchema.URI));
        // DATE is stored as epoch milliseconds and is turned into a display string here.
        this.date = SStore.getLastAccessStr(new Date(cursor.getLong(cursor.getColumnIndex(DBSchema.DATE))));
    }

    /**
     * This constructor leaves uri and date null; orig is kept so RecentWorker can later write the
     * file into the database.
     */
    public MFile(long _id, File orig) {
        this._id = _id;
        this.name = orig.getName();
        this.parent = orig.getParent();
        this.lastModified = orig.lastModified();
        this.orig = orig;
    }
}

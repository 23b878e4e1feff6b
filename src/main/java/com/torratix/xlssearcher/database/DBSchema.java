/*
 * Column names, the database file name and the SQL for the one "recent" table of opened files. URI
 * is unique, so a file can appear only once.
 */
package com.torratix.xlssearcher.database;

public interface DBSchema {

    String _ID = "_id";
    String NAME = "name";
    String PARENT = "parent";
    String URI = "uri";
    String ZOOM = "zoom";
    String DATE = "date";
    String DB_NAME = "xlssearcher.db";
    String TBL_RECENT = "recent";

    String CREATE_TBL_RECENT = "create table " + TBL_RECENT +
        "(" + _ID + " integer primary key autoincrement" +
        ", " + NAME + " text" +
        ", " + PARENT + " text" +
        ", " + URI + " text unique" +
        ", " + DATE + " integer" +
        ", " + ZOOM + " real" +
        ");";

    String DROP_TBL = "DROP TABLE IF EXISTS ";

    String[] RECENT_PROJECTION = new String[]{_ID, NAME, PARENT, URI, DATE};

    /**
     * Indexed by a sort type of 0 to 3: name A to Z, name Z to A, newest date first, oldest date
     * first. RecentDB.getAllData picks the clause by index.
     */
    String[] sortTypes = new String[]{NAME + " COLLATE NOCASE ASC", NAME + " COLLATE NOCASE DESC", DATE + " COLLATE NOCASE DESC", DATE + " COLLATE NOCASE ASC"};

}

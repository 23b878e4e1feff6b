/*
 * Exercises the RecentDB singleton: rows are added with addRec in both its File and String forms,
 * listed by getAllData with a search text and a sort code, counted and removed. Each test calls
 * delete first so it starts from no rows, whatever the shared instance already held.
 */
package com.torratix.xlssearcher.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.torratix.xlssearcher.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentDBTest {
    /**
     * Reads the name column of each row in order and then closes the cursor, so callers can pass
     * getAllData's result straight in.
     */
    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndex(DBSchema.NAME)));
        cursor.close();
        return names;
    }

    @Test
    public void queryFiltersByNameOrFolderInEachSortOrder() throws InterruptedException {
        RecentDB db = RecentDB.getInstance(AppContext.getInstance());
        db.delete();
        db.addRec(new File("/x/Reports/b.xls"), false);
        // The pauses give the three rows distinct add times, which the two date orders below
        // depend on.
        Thread.sleep(20);
        db.addRec(new File("/y/work/A.xls"), false);
        Thread.sleep(20);
        db.addRec(new File("/z/reports2/c.xls"), false);

        // Rows were added in the order b, A, c. Sort code 0 is by name ignoring case, 1 is its
        // reverse, 2 is newest added first and 3 is oldest first.
        assertEquals("[A.xls, b.xls, c.xls]", names(db.getAllData("", 0)).toString());
        assertEquals("[c.xls, b.xls, A.xls]", names(db.getAllData("", 1)).toString());
        assertEquals("[c.xls, A.xls, b.xls]", names(db.getAllData("", 2)).toString());
        assertEquals("[b.xls, A.xls, c.xls]", names(db.getAllData("", 3)).toString());
        // "report" matches two folders, case-insensitively; "a.x" matches one name
        assertEquals("[b.xls, c.xls]", names(db.getAllData("report", 0)).toString());
        // No folder contains a.x, so A.xls matches by its name alone, ignoring case.
        assertEquals("[A.xls]", names(db.getAllData("a.x", 0)).toString());
    }

    @Test
    public void addRecUpdatesAKnownFileAndDelRecRemovesOne() {
        RecentDB db = RecentDB.getInstance(AppContext.getInstance());
        db.delete();
        String uri = "file:///x/Reports/b.xls";
        // The first add returns the row id, which delRec uses below.
        long id = db.addRec(uri, true);
        // Adding a URI that is already stored returns -1, whatever the second argument, and leaves
        // a single row.
        assertEquals(-1, db.addRec(uri, true));
        assertEquals(-1, db.addRec(uri, false));
        assertEquals(1, db.getCount());
        db.addRec("file:///y/c.xls", true);
        db.delRec(id);
        assertEquals("[c.xls]", names(db.getAllData("", 0)).toString());
    }
}

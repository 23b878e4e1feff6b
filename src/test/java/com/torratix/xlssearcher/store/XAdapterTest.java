/*
 * Tests XAdapter's word filter and its mappings between screen points, row indexes and list
 * positions, over the first two sheets of a workbook from Books.write. Each test gets a fresh
 * workbook in a temporary folder, after Device.boot and with DP set to 1. The filter helper joins
 * the listed row indexes, so a whole result is checked in a single assert.
 */
package com.torratix.xlssearcher.store;

import static org.junit.Assert.assertEquals;

import com.torratix.xlssearcher.AppContext;
import com.torratix.xlssearcher.Books;
import com.torratix.xlssearcher.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class XAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Workbook book;

    @Before
    public void setUp() throws Exception {
        Device.boot(false);
        SStore.DP = 1;
        book = Workbook.getWorkbook(Books.write(folder.newFile("team.xls"), 0));
    }

    private static XAdapter adapter(Sheet sheet) {
        return new XAdapter(sheet, sheet.getRows(), () -> false);
    }

    /**
     * Applies the query and joins each listed item's sheet row index with spaces; an empty list
     * gives an empty string.
     */
    private static String filter(XAdapter adapter, String query) {
        adapter.filter(query);
        StringBuilder rows = new StringBuilder();
        for (DataSetItem item : adapter.mDataset) rows.append(item.index).append(' ');
        return rows.toString().trim();
    }

    @Test
    public void everyWordMustMatchAndHeadersShowAboveTheirMatches() {
        XAdapter staff = adapter(book.getSheet(0));
        // showHeaders is static on AppContext, so it is set before each group of filters and stays
        // set afterwards.
        AppContext.showHeaders = true;
        assertEquals("0 1 2 3 4 5 6", filter(staff, ""));
        assertEquals("0 1 4 5", filter(staff, "berlin"));
        // All words must match. Only row 5 holds both words, so header 4 stays above it while
        // header 0 and row 1 drop out.
        assertEquals("4 5", filter(staff, "berlin olsen"));
        assertEquals("", filter(staff, "berlin oslo"));
        // A matching header row is listed once
        assertEquals("0 4", filter(staff, "team"));
        AppContext.showHeaders = false;
        // With headers off only rows 1 and 5 remain, which shows that 0 and 4 were listed as
        // headers.
        assertEquals("1 5", filter(staff, "berlin"));

        // The rows under a merged cell follow its row, whichever word matched it
        XAdapter stock = adapter(book.getSheet(1));
        assertEquals("1 2", filter(stock, "pens"));
        // Adding blue leaves the result the same.
        assertEquals("1 2", filter(stock, "pens blue"));
    }

    @Test
    public void pointsAndRowsMapToListedPositions() {
        XAdapter staff = adapter(book.getSheet(0));
        AppContext.showHeaders = false;
        staff.filter("");
        // The points below step by row 1's height, so they rely on the rows around it having that
        // same height.
        int height = staff.rowInfoArray[1].height;
        // Below the column letters, in the second row; above them; below the last row
        assertEquals(1, staff.getIndexByPoint(staff.offsetFixedY + height + 2, 0));
        assertEquals(-1, staff.getIndexByPoint(staff.offsetFixedY - 2, 0));
        // The second argument is the vertical scroll.
        assertEquals(-1, staff.getIndexByPoint(staff.offsetFixedY + 2, staff.SheetHeight));
        // With the sheet scrolled by two rows
        assertEquals(3, staff.getIndexByPoint(staff.offsetFixedY + height + 2, 2 * height));

        filter(staff, "berlin");
        // With berlin and headers off, rows 1 and 5 are listed, so row 5 sits one row height down.
        assertEquals(height, staff.getPositionByIndex(5));
        // A row not listed maps to the next listed one
        assertEquals(height, staff.getPositionByIndex(3));
    }
}

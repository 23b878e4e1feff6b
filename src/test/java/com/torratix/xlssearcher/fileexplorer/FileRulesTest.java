/*
 * Checks two orderings used by the file picker. For folder listings, the filter from
 * FileUtils.getFileFilter is combined with FileExplorerActivity's comparator. For MFile lists, the
 * comparator is checked for each of four sort codes. Files are created in a temporary folder, so
 * their names and modification times are real.
 */
package com.torratix.xlssearcher.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torratix.xlssearcher.database.MFile;
import com.torratix.xlssearcher.utils.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filterKeepsFoldersAndVisibleWorkbooksAndFoldersSortFirst() throws Exception {
        for (String name : new String[]{"B", "a"}) folder.newFolder(name);
        for (String name : new String[]{"c.XLS", "b.xls", ".hidden.xls", "d.xlsx", "e.txt"}) folder.newFile(name);
        // The filter keeps folders and files whose extension matches in any case, and drops the
        // hidden name, the .xlsx file and the text file.
        File[] files = folder.getRoot().listFiles(FileUtils.getFileFilter(".xls"));
        // Folders sort before files, and names compare ignoring case, so a comes before B.
        Arrays.sort(files, new FileExplorerActivity().filecomparator);
        List<String> names = new ArrayList<>();
        for (File file : files) names.add(file.getName());
        assertEquals("[a, B, b.xls, c.XLS]", names.toString());
    }

    @Test
    public void pickerSortsByNameAndByDateBothWays() throws Exception {
        List<MFile> files = new ArrayList<>();
        String[] names = {"b.xls", "A.xls", "c.xls"};
        long[] dates = {3000_000, 1000_000, 2000_000};
        for (int i = 0; i < names.length; i++) {
            File file = folder.newFile(names[i]);
            // setLastModified reports failure rather than throwing, so it is asserted. The times
            // are 3000, 1000 and 2000 seconds, given in milliseconds.
            assertTrue(file.setLastModified(dates[i]));
            files.add(new MFile(i, file));
        }
        // Sort 0 is by name ascending and 1 by name descending. Sort 2 is newest first (b at
        // 3000000, then c, then A), and 3 is oldest first.
        String[] expected = {"A.xls b.xls c.xls", "c.xls b.xls A.xls", "b.xls c.xls A.xls", "A.xls c.xls b.xls"};
        for (int sort = 0; sort < 4; sort++) {
            files.sort(FileUtils.getMFileComparator(sort));
            StringBuilder order = new StringBuilder();
            for (MFile file : files) order.append(file.name).append(' ');
            assertEquals(expected[sort], order.toString().trim());
        }
    }
}

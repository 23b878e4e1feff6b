/*
 * Checks FileUtils' handling of URIs. contentUri2FileUri turns a primary-storage document URI from
 * the provider that Device registers into a file URI when that file exists, and returns other URIs
 * as given. localFileExist accepts a plain path, a file URI or content served by another app, but
 * not a missing file, an empty URI or null. A folder whose listing is null must count as size
 * zero.
 */
package com.torratix.xlssearcher.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.torratix.xlssearcher.AppContext;
import com.torratix.xlssearcher.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Test
    public void primaryStorageDocumentsMapToTheirFilesAndOtherUrisStayAsGiven() throws Exception {
        // Device registers a documents provider and returns its authority, which is used to build
        // the document URIs below.
        String documents = Device.addDocumentsProvider();
        File file = new File(Environment.getExternalStorageDirectory(), "Docs/a.xls");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        AppContext context = AppContext.getInstance();
        // The document id primary:Docs/a.xls names a path under external storage where the file
        // exists, so it maps to that file's URI.
        assertEquals(Uri.fromFile(file), FileUtils.contentUri2FileUri(context, DocumentsContract.buildDocumentUri(documents, "primary:Docs/a.xls")));
        // b.xls was never created, and the second URI has a different authority, so both come back
        // unchanged.
        for (Uri uri : new Uri[]{DocumentsContract.buildDocumentUri(documents, "primary:Docs/b.xls"), Uri.parse("content://other.app/Docs/a.xls")})
            assertEquals(uri, FileUtils.contentUri2FileUri(context, uri));
    }

    @Test
    public void aFileExistsAsAPathAFileUriOrReadableContent() throws Exception {
        File file = new File(AppContext.getInstance().getFilesDir(), "a.xls");
        assertTrue(file.createNewFile());
        // A URI parsed from a bare path has no scheme and is still found as a file.
        assertTrue(FileUtils.localFileExist(Uri.parse(file.getPath())));
        assertTrue(FileUtils.localFileExist(Uri.fromFile(file)));
        assertTrue(FileUtils.localFileExist(Device.addOtherAppProvider(file)));
        assertFalse(FileUtils.localFileExist(Uri.fromFile(new File(file.getParent(), "b.xls"))));
        assertFalse(FileUtils.localFileExist(Uri.EMPTY));
        assertFalse(FileUtils.localFileExist(null));
        // A folder that lists as null, as one the app can't read does, adds nothing to a size
        assertEquals(0, FileUtils.getFolderSize(new File(file.getParent(), "locked") {
            // The folder doesn't exist, so its listFiles gives null while isDirectory is forced to
            // true.
            @Override public boolean isDirectory() { return true; }
        }));
    }
}

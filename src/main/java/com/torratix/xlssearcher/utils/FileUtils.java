/*
 * Static helpers for files the app opens and lists. They turn a content Uri into a file Uri when a
 * matching storage path exists, and label a file with its date and recursive size. They also sort
 * MFile records by name or modification time, filter directory listings by extension, and check
 * whether a Uri still points at readable data. getFileInfo chains getFileDate and
 * getFolderSizeLabel, which sums sizes through getFolderSize, and localFileExist falls back to
 * contentExist; no state is kept between calls.
 */
package com.torratix.xlssearcher.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.torratix.xlssearcher.AppContext;
import com.torratix.xlssearcher.database.MFile;
import com.torratix.xlssearcher.sheet.XException;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;

public class FileUtils {
    public static boolean isContentScheme(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /**
     * Only document Uris from the external storage provider get a path built from their document
     * id; any other Uri keeps its own getPath() value and is then checked as a file.
     */
    public static Uri contentUri2FileUri(Context context, Uri srcUri) {
        boolean isKitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        String filePath = srcUri.getPath();

        if (isKitkat && DocumentsContract.isDocumentUri(context, srcUri)) {
            if ("com.android.externalstorage.documents".equals(srcUri.getAuthority())) {
                String docId = DocumentsContract.getDocumentId(srcUri);
                // split[0] exists even when the id has no colon, so type is then the whole id.
                String[] split = docId.split(":");
                String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    // For id "primary:Docs/a.xls" the path becomes the external storage directory,
                    // then "/Docs/a.xls/".
                    filePath = Environment.getExternalStorageDirectory() + "/";
                    if (split.length > 1) {
                        filePath = filePath + split[1] + "/";
                    }
                } else {
                    // Every colon in the id becomes a slash, so "1234-ABCD:a.xls" gives
                    // "storage/1234-ABCD/a.xls".
                    filePath = "storage/" + docId.replace(":", "/");
                }
            }
        }

        if (filePath != null) {
            // Only the text after the last "//" is kept, so "/a//b/c" becomes "b/c".
            String[] pathArr = filePath.split("//");
            if (pathArr.length > 1) {
                filePath = pathArr[pathArr.length - 1];
            }
        }

        File f = new File(filePath);
        // The caller gets the original Uri back whenever no file exists at the derived path.
        return f.exists() ? Uri.fromFile(f) : srcUri;
    }

    public static String getFileInfo(File f) {
        StringBuilder sb = new StringBuilder();
        sb.append(FileUtils.getFileDate(f));
        sb.append("; ");
        sb.append(FileUtils.getFolderSizeLabel(f));
        return sb.toString();
    }

    public static String getFileDate(File f) {
        Date lastModDate = new Date(f.lastModified());
        return DateFormat.getDateInstance().format(lastModDate);
    }

    /**
     * Integer division truncates: 1536 bytes gives "1 Kb", 3145728 bytes gives 3072 kb and so "3
     * Mb", and anything under 1024 bytes shows "0 Kb".
     */
    public static String getFolderSizeLabel(File file) {
        long size = getFolderSize(file);

        long Kb = 1024;

        long kb = size / Kb;
        if (kb >= Kb) {
            return kb / Kb + " Mb";
        } else {
            return kb + " Kb";
        }
    }

    /**
     * Recurses through every subfolder, so the result is the total byte length of all files below;
     * for a plain file it is just its length.
     */
    public static long getFolderSize(File file) {
        long size;
        if (file.isDirectory()) {
            size = 0;
            File[] children = file.listFiles();
            // listFiles returns null for a folder that can't be read, which adds nothing.
            if (children != null) for (File child : children) {
                size += getFolderSize(child);
            }
        } else {
            size = file.length();
        }
        return size;
    }

    /**
     * Sorter 0 and 1 compare lowercased names ascending and descending, 2 and 3 compare
     * lastModified newest-first and oldest-first; any other value returns null.
     */
    public static Comparator<MFile> getMFileComparator(int sorter) {
        switch (sorter) {
            case 0: //Name
                return new Comparator<MFile>() {
                    @Override
                    public int compare(MFile f1, MFile f2) {
                        return f1.name.toLowerCase().compareTo(f2.name.toLowerCase());
                    }
                };
            case 1: //Name desc
                return new Comparator<MFile>() {
                    @Override
                    public int compare(MFile f1, MFile f2) {
                        return f2.name.toLowerCase().compareTo(f1.name.toLowerCase());
                    }
                };
            case 2: //Date desc
                return new Comparator<MFile>() {
                    @Override
                    public int compare(MFile m1, MFile m2) {
                        return Long.valueOf(m2.lastModified).compareTo(m1.lastModified);
                    }
                };
            case 3: //Date
                return new Comparator<MFile>() {
                    @Override
                    public int compare(MFile m1, MFile m2) {
                        return Long.valueOf(m1.lastModified).compareTo(m2.lastModified);
                    }
                };
        }
        return null;
    }

    /**
     * Directories always pass so a listing can descend into them. Files pass only when not hidden
     * and when their lowercased path ends with fileExtension, so "Book.XLS" matches ".xls" but
     * never ".XLS".
     */
    public static FileFilter getFileFilter(String fileExtension) {
        return (file) -> {
            boolean allowed = true;
            if (!file.isDirectory()){
                String fileName = file.getPath().toLowerCase();
                allowed = (!file.isHidden() && (fileName.endsWith(fileExtension)));
            }
            return allowed;
        };
    }

    public static boolean localFileExist(Uri uri) {
        if (uri == null || Uri.EMPTY.equals(uri)) return false;
        // The whole Uri string is tried as a path, so a plain path string is found here while a
        // string with a scheme prefix falls through to contentExist.
        String filePath = uri.toString();
        if (new File(filePath).exists()) {
            return true;
        }
        return contentExist(uri);
    }

    /**
     * Opens the Uri through the app-wide content resolver and closes the stream at once. Any
     * exception is logged as an XException, and the method returns false.
     */
    public static boolean contentExist(Uri uri) {
        try {
            AppContext context = AppContext.getInstance();
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                inputStream.close();
                return true;
            }
        } catch (Exception ex) {
            XException xe = XException.FileOpenException(ex, uri.toString());
            AppContext.printXException(xe);
        }
        return false;
    }
}

/*
 * Copies files bundled under an asset folder into the directory returned by
 * StorageDirs.getDirectory(0), unpacking zip assets entry by entry. copyAssets lists the folder,
 * opens each asset and passes the open stream to copyZip or copyStream, then closes the stream
 * itself. Both helpers only read the stream and report how many files they wrote. With overwrite
 * false, a destination file that already exists is left untouched and not counted. Errors are
 * logged per file and the loop moves on to the next asset.
 */
package app.cache;

import android.content.res.AssetManager;

import app.log.AppLog;
import app.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class AssetCopier {

    public static boolean enabled;

    /**
     * Returns the sum of the helpers' counts, or 0 when the folder cannot be listed. Each stream
     * is closed in finally and then reset to null, so a later iteration's finally cannot close it
     * a second time.
     */
    public static int copyAssets(AssetManager assets, String path, boolean overwrite) {
        InputStream is = null;
        String[] list = null;
        int count = 0;
        try {
            list = assets.list(path);
        } catch (IOException e) {
            AppLog.logThrowable(e);
            return 0;
        }
        if (list != null) {
            for (String fileName : list) {
                try {
                    is = assets.open(path + File.separator + fileName);
                    if (null != is) {
                        // Locale.ENGLISH keeps the test stable: under a Turkish default locale
                        // "ZIP" lowercases to "zıp" and would not match. The test is on the bare
                        // suffix "zip", not ".zip". A -1 from copyZip is added into count
                        // unchanged.
                        count += fileName.toLowerCase(Locale.ENGLISH).endsWith("zip")
                                ? copyZip(is, overwrite)
                                : copyStream(is, fileName, overwrite);
                    }
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                } finally {
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            AppLog.logThrowable(e);
                        }
                        is = null;
                    }
                }
            }
        }
        AppLog.logClassMessage(2, AssetCopier.class, "copyAssets", "copy count(" + path + ") : " + count);
        return count;
    }

    /**
     * Writes the whole stream to fileName inside the storage directory, truncating any existing
     * file. Returns 1 on success, or 0 when the file is skipped or an IOException occurs. The
     * caller still owns the stream and closes it.
     */
    public static int copyStream(InputStream is, String fileName, boolean overwrite) {
        String dirPath = StorageDirs.getDirectory(0);
        int count = 0;
        File file = new File(StringUtil.join(StringUtil.newBuilder(dirPath), File.separator, fileName));
        if (!overwrite) {
            if (file.exists()) {
                return 0;
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, false);
            byte[] buf = new byte[4096];
            int size = -1;
            while (-1 != (size = is.read(buf))) {
                fos.write(buf, 0, size);
            }
            fos.flush();
            count = 1;
        } catch (IOException e) {
            AppLog.logThrowable(e);
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
                fos = null;
            }
        }

        return count;
    }

    /**
     * Writes each zip entry into the storage directory, using the entry name as a relative path,
     * and returns the number of files written. Returns -1 as soon as an entry header cannot be
     * read.
     */
    public static int copyZip(InputStream is, boolean overwrite) {
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry ze = null;
        try {
            ze = zis.getNextEntry();
        } catch (IOException e) {
            AppLog.logThrowable(e);
            return -1;
        }
        String dirPath = StorageDirs.getDirectory(0);
        int count = 0;
        FileOutputStream fos = null;
        while (ze != null) {
            try {
                String fileName = ze.getName();
                File file = new File(dirPath + File.separator + fileName);
                // If the canonical path does not begin with the storage directory, as with an
                // entry named "../x", the SecurityException branch below logs the entry and does
                // not count it.
                if (!file.getCanonicalPath().startsWith(dirPath)) {
                    throw new SecurityException("CanonicalPath is invalid.");
                }
                if (!overwrite) {
                    if (file.exists()) {
                        if (null != fos) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                AppLog.logThrowable(e);
                            }
                            fos = null;
                        }
                        // continue still runs the finally block, which advances ze; without that,
                        // the loop would process the same entry again.
                        continue;
                    }
                }
                fos = new FileOutputStream(file, false);
                byte[] buf = new byte[4096];
                int size = -1;
                // zis.read returns -1 at the end of the current entry, so each pass writes exactly
                // one entry.
                while (-1 != (size = zis.read(buf))) {
                    fos.write(buf, 0, size);
                }
                fos.flush();
                count++;
            } catch (IOException e) {
                AppLog.logThrowable(e);
            } catch (SecurityException e) {
                AppLog.logThrowable(e);
            } finally {
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        AppLog.logThrowable(e);
                    }
                    fos = null;
                }
                try {
                    ze = zis.getNextEntry();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                    return -1;
                }
            }
        }
        return count;
    }
}

/*
 * Static file helpers: type sniffing from a stream's first eight bytes or from a file name, name
 * splitting and sanitizing, unique-path building, and copying. The copy methods return int status
 * codes, where 0 means success, 1 means failure and 4 (copyFile only) means too little space.
 * copyUriToFile and copyFile both funnel into writeStreamToFile, and all three hold the static
 * lock, which the same thread may re-enter, so copies through them run one at a time. Errors are
 * logged and turned into these codes instead of being thrown.
 */
package app.file;

import app.image.ImageUtils;
import app.log.AppLog;
import app.util.StringUtil;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;

public final class FileUtils {
    public static final Object lock = new Object();

    /**
     * Returns a kind code, or 0 for a null stream, a short read, an unknown signature or an
     * IOException. It consumes up to 8 bytes and leaves the stream open.
     */
    public static int detectTypeFromStream(InputStream source) {
        if (source == null) {
            return 0;
        }
        int kind = 0;
        byte[] sig = new byte[8];
        try {
            int expected = sig.length;
            // A single read must fill all 8 bytes. A shorter read counts as unknown and is not
            // retried.
            if (expected == source.read(sig)) {
                // big endian
                long binarySig = ((((long) sig[0]) << 56L) |
                        ((sig[1] & 0xffL) << 48L) | ((sig[2] & 0xffL) << 40L) |
                        ((sig[3] & 0xffL) << 32L) | ((sig[4] & 0xffL) << 24L) |
                        ((sig[5] & 0xffL) << 16L) | ((sig[6] & 0xffL) << 8L) |
                        (sig[7] & 0xffL));
                // Each mask keeps only the leading bytes; ~0xffffffffffffL clears the low 48 bits
                // and leaves two bytes. The first byte needs no 0xff mask because the shift by 56
                // pushes its sign bits out. Example: FF D8 FF E0... gives a firstTwo of
                // 0xffd8000000000000, so kind 100.
                long firstTwo = binarySig & ~0xffffffffffffL;
                long firstThree = binarySig & ~0xffffffffffL;
                long firstFour = binarySig & ~0xffffffffL;
                // PNG must match all eight bytes and the others only a prefix. No two prefixes
                // overlap, so the order of the tests does not change the result.
                if (firstTwo == 0xffd8000000000000L) { // FF D8 (JPEG)
                    kind = 100;
                } else if (binarySig == 0x89504e470d0a1a0aL) { // PNG
                    kind = 102;
                } else if (firstTwo == 0x424d000000000000L) { // "BM"
                    kind = 101;
                } else if (firstFour == 0x5249464600000000L) { // "RIFF"
                    kind = 104;
                } else if (firstThree == 0x4749460000000000L) { // "GIF"
                    kind = 103;
                } else if ((firstFour == 0x2550444600000000L) ||
                        ((binarySig & ~0xffffffL) == 0x0a25504446000000L)) { // "%PDF", "\n%PDF"
                    // The second test masks to five bytes, so a PDF that starts with one newline
                    // still matches.
                    kind = 201;
                } else if ((firstTwo == 0x4949000000000000L) ||
                        (firstTwo == 0x4d4d000000000000L)) { // "II", "MM"
                    kind = 105;
                } else if (firstThree == 0x5049430000000000L) { // "PIC"
                    kind = 106;
                }
            }
        }
        catch (IOException error) {
            AppLog.logThrowable(error);
        }
        return kind;
    }

    /**
     * Opens the URI through the content resolver, sniffs it and closes the stream it opened. A
     * null argument or any error gives 0.
     */
    public static int detectTypeFromUri(Context context, Uri source) {
        int kind = 0;
        if ((context == null) || (source == null)) {
            return kind;
        }
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(source);
            kind = detectTypeFromStream(stream);
        } catch (Throwable error) {
            AppLog.logThrowable(error);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException error) {
                    AppLog.logThrowable(error);
                }
            }
        }
        return kind;
    }

    /**
     * An empty path returns 0 without touching the disk. An unreadable file is logged by its
     * message only and also gives 0.
     */
    public static int detectTypeFromPath(String source) {
        if (ImageUtils.isEmptyString(source)) {
            return 0;
        }
        InputStream stream = null;
        int kind = 0;
        try {
            stream = new FileInputStream(source); //throws IOException
            kind = detectTypeFromStream(stream);
        } catch (Throwable error) {
            AppLog.logClassMessage(0, FileUtils.class, "binaryToFileType",
                    error.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException error) {
                    AppLog.logThrowable(error);
                }
            }
        }
        return kind;
    }

    /**
     * Returns 0 for a file that exists with exactly the given length and 1 otherwise, matching the
     * copy status codes.
     */
    public static int isFileComplete(File source, long length) {
        if (source.exists() && (source.length() == length)) {
            return 0;
        }
        return 1;
    }

    /**
     * Splits at the last dot, and the extension keeps that dot. Examples: "a.b.txt" gives {"a.b",
     * ".txt"}, "README" gives {"README", ""}, ".hidden" gives {"", ".hidden"}, and null gives {"",
     * ""}.
     */
    public static String[] splitExtension(String source) {
        if (source == null) {
            source = "";
        }
        int pos = source.lastIndexOf(".");
        String name = "";
        String ext = "";
        if (pos == 0) {
            ext = source; // a name starting with "." is taken as extension only
        } else {
            if (pos > 0) {
                name = source.substring(0, pos);
                ext = source.substring(pos);
            } else {
                name = source;
            }
        }
        return (new String[] { name, ext });
    }

    /**
     * Returns 1 for missing arguments, a parent folder that cannot be made, or any exception,
     * including a bare file name with no parent. Otherwise it returns the result of
     * writeStreamToFile.
     */
    public static int copyUriToFile(Context context, Uri sourceUri, String targetFilePath) {
        synchronized (lock) {
            int result = 1;
            if ((context == null) || (sourceUri == null) ||
                    ImageUtils.isEmptyString(targetFilePath)) {
                return result;
            }
            InputStream source = null;
            try {
                File targetFile = new File(targetFilePath);
                (targetFile.getParentFile()).mkdirs();
                if (!targetFile.getParentFile().exists()) {
                    return result;
                }
                // This method closes the stream it opens here, because writeStreamToFile leaves it
                // open.
                source =  context.getContentResolver().openInputStream(sourceUri);
                result = writeStreamToFile(source, targetFile);
            } catch (Exception error) {
                AppLog.logThrowable(error);
            } finally {
                if (source != null) {
                    try {
                        source.close();
                    } catch (IOException error) {
                        AppLog.logThrowable(error);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Returns 0 on success and 1 for empty paths, a missing source, no target folder or a failed
     * copy. It returns 4 when the source is not strictly smaller than the usable space. It tries a
     * channel transfer first and falls back to streams if the resulting length differs.
     */
    public static int copyFile(String sourceFile, String targetFile) {
        synchronized (lock) {
            if (ImageUtils.isEmptyString(sourceFile)) {
                return 1;
            } else if (ImageUtils.isEmptyString(targetFile)) {
                return 1;
            }
            File source = new File(sourceFile);
            File target = new File(targetFile);
            if (!source.exists()) {
                return 1;
            }
            try {
                (target.getParentFile()).mkdirs(); // ensure the directory exists
            } catch (SecurityException error) {
                AppLog.logThrowable(error);
                return 1;
            }
            if (!target.getParentFile().exists()) {
                return 1;
            }
            int result = 4;
            // A path that does not exist yet reports 0, so a new target uses its folder's volume
            // instead. Example: a 10 MB source with 2 GB free proceeds, but a source exactly as
            // large as the free space returns 4.
            long budget = target.getUsableSpace(); // file budget
            if (budget == 0) {
                budget = target.getParentFile().getUsableSpace();
            }
            if (source.length() < budget) {
                result = 0;
                InputStream data = null;
                FileChannel from = null, to = null;
                try {
                    from = (new FileInputStream(source)).getChannel();
                    to = (new FileOutputStream(target)).getChannel();
                    // One transferTo call may move fewer bytes than asked, so the resulting length
                    // is checked below.
                    from.transferTo(0, from.size(), to);
                } catch (Throwable error) {
                    AppLog.logThrowable(error);
                } finally {
                    if (from != null) {
                        try {
                            from.close();
                        } catch (IOException error) {
                        }
                    }
                    if (to != null) {
                        try {
                            to.close();
                        } catch (IOException error) {
                        }
                    }
                }
                // A matching length returns 0 at once. Otherwise the stream copy below rewrites
                // the target from the start.
                if (isFileComplete(target, source.length()) != 0) {
                    result = 1;
                } else {
                    return result;
                }
                // the channel copy is incomplete, copy through streams instead
                try {
                    data = new FileInputStream(source);
                    result = writeStreamToFile(data, target);
                } catch (Exception error) {
                    AppLog.logThrowable(error);
                } finally {
                    if (data != null) {
                        try {
                            data.close();
                        } catch (IOException error) {
                            AppLog.logThrowable(error);
                        }
                    }
                }
                return result;
            }
            return result; // not enough free space
        }
    }

    /**
     * Replaces the target with the whole stream and returns 0 only if the file's final length
     * equals the bytes written, otherwise 1. Any failure deletes the target. The caller keeps
     * ownership of data, which is read to its end but not closed here.
     */
    public static int writeStreamToFile(InputStream data, File target) {
        synchronized (lock) {
            int result = 1;
            if (data == null) {
                return result;
            }
            try {
                (target.getParentFile()).mkdirs(); // ensure the directory exists
            } catch (SecurityException error) {
                AppLog.logThrowable(error);
                return result;
            }
            if (!target.getParentFile().exists()) {
                return result;
            }
            int estimatedCount = 4096 * 1024; // 4 MB copy buffer
            byte[] buffer = new byte[estimatedCount];

            // Starting at 1 makes the loop body run at least once. Only a read of -1 ends the
            // loop, and a read of 0 just writes nothing.
            int len = 1;
            boolean isCopied = false;
            long fileSize = 0;
            OutputStream sink = null;
            try {
                for (sink = new FileOutputStream(target); (len >= 0); ) {
                    len = data.read(buffer);
                    if (len > 0) {
                        sink.write(buffer, 0, len);
                        fileSize += len;
                    }
                }
                isCopied = true;
            } catch (Exception error) {
                AppLog.logThrowable(error);
            } finally {
                if (sink != null) {
                    try {
                        sink.close();
                    } catch (IOException error) {
                        AppLog.logThrowable(error);
                    }
                }
            }
            if (isCopied) {
                // Example: 5,000,000 bytes counted but a shorter file on disk gives 1.
                result = isFileComplete(target, fileSize);
            }
            // drop an incomplete copy
            if ((result != 0) && target.exists()) {
                try {
                    target.delete();
                } catch (SecurityException error) {
                    AppLog.logThrowable(error);
                }
            }
            return result;
        }
    }

    /**
     * The name is sanitized, its extension kept, and a counter suffix added while the name is
     * taken. Example: "/docs/a:b.pdf" becomes "/docs/a_b.pdf", then "/docs/a_b_1.pdf" if that
     * exists. It returns the canonical path, or the plain path if that fails, and null for empty
     * input. The file is only checked, not created.
     */
    public static String createUniqueFilePath(String desired) {
        if (ImageUtils.isEmptyString(desired)) {
            return null; // mandatory argument
        }
        File target = new File(desired);
        File targetFolder = target.getParentFile();
        String name = target.getName();
        String[] parts = splitExtension(name);
        String baseName = name;
        String ext = "";
        if (parts.length == 2) {
            baseName = parts[0];
            ext = parts[1];
        }
        String onlyName = sanitizeFileName(baseName);
        target = new File(targetFolder, StringUtil.concat(onlyName, ext));
        if (target.exists()) {
            final int N = Integer.MAX_VALUE;
            int counter = 0;
            // The loop stops at the first free name. The limit ends it only if every suffix up to
            // Integer.MAX_VALUE is taken, and then the result stays null.
            while (target.exists() && (counter < N)) {
                ++counter;
                target = new File(targetFolder, (onlyName + "_" + counter + ext));
            }
        }
        String result = null;
        if (!target.exists()) {
            try {
                result = target.getCanonicalPath();
            } catch (IOException error) {
                result = target.getPath();
            }
        }
        AppLog.logClassCall(3, FileUtils.class, "createEmptyFilePath",
                StringUtil.startBuilder(name, " → ").append(target.getName()).toString());
        return result;
    }

    /**
     * True only for kinds 100 through 104. Every other code, 0 included, gives false.
     */
    public static boolean isOfficeFormat(int fileType) {
        switch (fileType) {
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                return true;
        }
        return false;
    }

    // Replaces a leading "." and every "/" and ":" with "_".
    public static String sanitizeFileName(String desired) {
        // Example: ".a/b:c" becomes "_a_b_c", and "." alone becomes "_". Later dots are kept.
        if (desired == null) {
            return null;
        }
        String result = desired;
        if (desired.startsWith(".")) {
            result = ((desired.length() > 1) ?
                    StringUtil.newBuilder("_").append(desired.substring(1)).toString() : "_");
        }
        result = result.replace("/", "_");
        if (result != null) {
            result = result.replace(":", "_");
        }
        return result;
    }

    /**
     * Matches these extensions case-insensitively, so "Report.DOCX" gives 301. Any other name is
     * opened as a path and sniffed, so a missing file gives 0. Locale.ENGLISH keeps the
     * lowercasing independent of the device locale.
     */
    public static int detectTypeFromName(String source) {
        if (source == null) {
            return 0;
        }
        int kind = 0;
        String name = source.toLowerCase(Locale.ENGLISH);
        if (name.endsWith(".doc") || name.endsWith(".docx")) {
            kind = 301;
        } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
            kind = 300;
        } else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
            kind = 302;
        } else if (name.endsWith(".xps")) {
            kind = 400;
        } else {
            kind = detectTypeFromPath(source);
        }
        return kind;
    }

    /**
     * True when nothing exists at the path or a regular file was deleted. False for empty input, a
     * directory or a failed delete.
     */
    public static boolean deleteFile(String source) {
        if (ImageUtils.isEmptyString(source)) {
            return false;
        }
        boolean result = false;
        File target = new File(source);
        if (!target.exists() || (target.isFile() && target.delete())) {
            result = true;
        }
        return result;
    }

    /** Write all lines from source to the target file */
    public static boolean writeLines(List<String> source, String targetFile, boolean isAppend) {
        // Writes UTF-8 and ends each line with the platform line separator. It returns true only
        // when every line was written and flushed. An empty list still creates the file,
        // truncating it unless appending.
        if ((source == null) || (targetFile == null)) {
            return false;
        }
        BufferedWriter writer = null;
        boolean hasData = false;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(targetFile, isAppend), "UTF-8"));
            for (String s : source) {
                writer.append(s);
                writer.newLine();
            }
            writer.flush();
            hasData = true;
        } catch (IOException e) {
            AppLog.logThrowable(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
        }
        // The file is deleted on failure only when it was written anew. In append mode the
        // content it held before the call is kept.
        if (!hasData && !isAppend) {
            (new java.io.File(targetFile)).delete();
        }
        return hasData;
    }
}

/*
 * Resolves content and file URIs to file names and paths, and checks whether they hold data. It
 * also turns an EXIF orientation into a rotation-and-flip matrix and measures the usable screen
 * size. getUriFileName chains three strategies: the provider's display name, then the name from
 * getUriPath's path, then a MIME-based name from getUriDummyFileName2. getExifMatrix takes its
 * angle from getExifRotation. getScreenWidth and getScreenHeight choose getWindowSize or
 * getDisplayMetrics by API level. The class keeps no state, and most failures are logged instead
 * of thrown.
 */
package app.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import app.log.AppLog;
import app.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class MediaFileUtils {

    /**
     * Returns null when context or uri is null, or when all three strategies fail. dummyName is
     * used only as the base of the MIME-derived fallback. A provider error is logged, and the next
     * strategy is tried.
     */
    public static String getUriFileName(Context context, Uri uri, String dummyName) {
        if (context == null) return null;
        if (uri == null) return null;

        String fileName = null;
        Cursor cursor = null;

        try {
            ContentResolver contentResolver = context.getContentResolver();

            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                // A missing display-name column leaves fileName null. An empty cursor makes
                // getString throw, which the catch below logs.
                int index = cursor.getColumnIndex("_display_name");
                if (index >= 0) {
                    fileName = cursor.getString(index);
                }
            }
        } catch (Throwable th) {
            AppLog.logClassMessage(0, MediaFileUtils.class, "getUriFileName", th.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (fileName == null) {
            String filePath = getUriPath(context, uri);
            if (filePath != null) {
                try {
                    fileName = new File(filePath).getName();
                } catch (Throwable th2) {
                    AppLog.logErrorClass(MediaFileUtils.class, "getFileNameByPath", "path=" + filePath);
                    fileName = filePath;
                }
            }
        }
        if (fileName == null) {
            try {
                String dummyFileName = getUriDummyFileName2(context, uri, dummyName);
                if (dummyFileName != null) {
                    fileName = dummyFileName;
                }
            } catch (Exception ex) {
                AppLog.logClassMessage(0, MediaFileUtils.class, "getUriFileName", ex.getMessage());
            }
        }

        return fileName;
    }

    public static String getUriPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String filePath = null;
        String uriPath = uri.getPath();
        if (uriPath != null && new File(uriPath).exists()) {
            filePath = uriPath;
        }

        String uriString = uri.toString();
        if (filePath == null && uriString != null) {
            if (uriString.startsWith("file")) {
                uriString = uriString.replaceFirst("file://", "");
            }
            if (uriString != null && new File(uriString).exists()) {
                filePath = uriString;
            }
        }

        // The provider is queried only when no path has been found yet and the URI string starts
        // with "content".
        if (!(filePath != null || uriString == null || !uriString.startsWith("content"))) {
            Cursor cursor = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver != null) {
                    try {
                        cursor = contentResolver.query(uri, new String[]{"_data"}, null, null, null);
                    } catch (Throwable th) {
                        AppLog.logClassMessage(0, MediaFileUtils.class, "getCursorFromUri", th.getMessage());
                    }
                }
                if (cursor != null) {
                    cursor.moveToFirst();
                    int i = 0;
                    // Checks column indices 0 to 63 and stops at the first value that names an
                    // existing file. Any exception from the cursor ends the scan through the outer
                    // catch, and the cursor is closed in finally.
                    while (true) {
                        if (i >= 64) {
                            break;
                        }
                        String cursorPath = cursor.getString(i);
                        if (cursorPath != null && new File(cursorPath).exists()) {
                            filePath = cursorPath;
                            break;
                        }
                        i++;
                    }
                }
            } catch (Throwable th2) {
                AppLog.logClassMessage(0, MediaFileUtils.class, "getUriPath", th2.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return filePath;
    }

    /**
     * The incoming argument is never read. The result is true for a mounted or read-only mounted
     * state. For any other non-null state it is true only when the primary external storage is not
     * removable, and it is false when the state is null.
     */
    public static boolean isExternalStorageAvailable(boolean available) {
        String os = Environment.getExternalStorageState();
        if (os != null) {
            if (os.equals("mounted") || os.equals("mounted_ro")) {
                available = true;
            } else {
                available = !Environment.isExternalStorageRemovable();
            }
        } else {
            available = false;
        }
        AppLog.logClassMessage(2, MediaFileUtils.class, "checkExternalStorage", "state=" + os + ", result=" + available);
        return available;
    }

    /**
     * Rotates by getExifRotation's angle and, for the mirrored values 2, 4, 5 and 7, then flips
     * vertically. Example: 2 rotates 180 degrees and then flips vertically, which together mirror
     * left to right. 4 is only flipped, and 1 or an unknown value gives the identity matrix.
     */
    public static Matrix getExifMatrix(int orientation) {
        Matrix matrix = new Matrix();
        int rotation = 0;
        boolean flip = false;
        rotation = getExifRotation(orientation);
        if (orientation == 2 || orientation == 7 || orientation == 4 || orientation == 5) {
            flip = true;
        }
        // The rotation is applied before the scale, so the flip acts on the already rotated image.
        matrix.postRotate((float) rotation);
        if (flip) {
            matrix.postScale(1.0f, -1.0f);
        }
        return matrix;
    }

    /**
     * From API 30 the height excludes navigation-bar and cutout insets. Before API 30 it is the
     * default display's height in pixels.
     */
    public static int getScreenHeight(Context ctx) {
        if (Build.VERSION.SDK_INT >= 30) {
            return getWindowSize(ctx).getHeight();
        }
        return getDisplayMetrics(ctx).heightPixels;
    }

    /**
     * "window" is the window service name. If the context, window manager or display is missing,
     * every field of the returned metrics stays zero.
     */
    public static DisplayMetrics getDisplayMetrics(Context ctx) {
        DisplayMetrics dm = new DisplayMetrics();

        if (ctx != null) {
            Object wm = ctx.getSystemService("window");
            Display display = null;
            if (wm instanceof WindowManager) {
                display = ((WindowManager) wm).getDefaultDisplay();
            }
            if (display != null) {
                display.getMetrics(dm);
            }
        }

        return dm;
    }

    /**
     * The result is the current window bounds minus the navigation-bar and cutout insets, counted
     * even while hidden. Example: bounds of 1080 by 2400 with a bottom inset of 126 and no other
     * insets give 1080 by 2274. Returns 0 by 0 when the context or window manager is missing or a
     * caught exception occurs. Uses API 30 classes, and within this class it is reached only
     * behind that level check.
     */
    public static Size getWindowSize(Context context) {
        Size windows = new Size(0, 0);
        if (context != null) {
            WindowManager wm = context.getSystemService(WindowManager.class);
            if (wm != null) {
                try {
                    WindowMetrics metrics = wm.getCurrentWindowMetrics();
                    Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                    windows = new Size(
                            (metrics.getBounds().width() - (insets.right + insets.left))
                            , (metrics.getBounds().height() - (insets.top + insets.bottom)));
                } catch (UnsupportedOperationException | IllegalArgumentException e) {
                    AppLog.logThrowable(e);
                }
            }
        }
        return windows;
    }

    /**
     * Works like getScreenHeight, but for the width.
     */
    public static int getScreenWidth(Context ctx) {
        if (Build.VERSION.SDK_INT >= 30) {
            return getWindowSize(ctx).getWidth();
        }
        return getDisplayMetrics(ctx).widthPixels;
    }

    /**
     * Defaults to 1 when path is null, the file cannot be read, or the Orientation tag is absent.
     */
    public static int getExifOrientation(String path) {
        int orientation = 1;
        if (path != null) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
            if (exif != null) {
                orientation = exif.getAttributeInt("Orientation", 1);
            }
        }
        return orientation;
    }

    /**
     * Appends an extension chosen from the provider's MIME type to fileName, or to "Unknown" when
     * fileName is null or empty. Example: a null fileName with image/png gives "Unknown.png". An
     * unrecognised MIME type is logged and returns null, and a missing MIME type returns the bare
     * name.
     */
    public static String getUriDummyFileName2(Context context, Uri uri, String fileName) {
        if (context == null) return null;
        if (uri == null) return null;

        String name = (fileName == null || fileName.length() <= 0) ? "Unknown" : fileName;
        ContentResolver res  = context.getContentResolver();
        String mime = res != null ? res.getType(uri) : null;
        String result = null;
        if (mime != null) {
            switch (mime) {
                case "image/jpeg":
                    result = StringUtil.newBuilder(name).append(".jpg").toString();
                    break;
                case "image/png":
                    result = StringUtil.newBuilder(name).append(".png").toString();
                    break;
                case "image/gif":
                    result = StringUtil.newBuilder(name).append(".gif").toString();
                    break;
                case "image/tiff":
                    result = StringUtil.newBuilder(name).append(".tif").toString();
                    break;
                case "image/bmp":
                case "image/x-ms-bmp":
                    result = StringUtil.newBuilder(name).append(".bmp").toString();
                    break;
                case "image/webp":
                    result = StringUtil.newBuilder(name).append(".webp").toString();
                    break;

                case "application/pdf":
                    result = StringUtil.newBuilder(name).append(".pdf").toString();
                    break;
                case "application/msword":
                    result = StringUtil.newBuilder(name).append(".doc").toString();
                    break;
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                    result = StringUtil.newBuilder(name).append(".docx").toString();
                    break;
                case "application/msexcel":
                case "application/excel":
                case "application/x-msexcel":
                case "application/vnd.ms-excel":
                case "application/x-excel":
                    result = StringUtil.newBuilder(name).append(".xls").toString();
                    break;
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                    result = StringUtil.newBuilder(name).append(".xlsx").toString();
                    break;
                case "application/ppt":
                case "application/vnd.ms-powerpoint":
                case "application/mspowerpoint":
                case "application/powerpoint":
                    result = StringUtil.newBuilder(name).append(".ppt").toString();
                    break;
                case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                    result = StringUtil.newBuilder(name).append(".pptx").toString();
                    break;
                case "application/vnd.ms-xpsdocument":
                    result = StringUtil.newBuilder(name).append(".xps").toString();
                    break;
                default:
                    AppLog.logErrorClass(MediaFileUtils.class, "getUriDummyFileName()", "UNKNOW MIME : " + mime);
                    break;
            }
        } else {
            result = name;
        }

        return result;
    }

    /**
     * True when the URI path names an existing file, or when one read of up to 256 bytes from the
     * provider stream returns at least one byte. Returns false for null arguments, an empty stream
     * or an error, which is logged.
     */
    public static boolean hasUriData(Context context, Uri uri) {
        if (context == null) return false;
        if (uri == null) return false;

        boolean hasData = false;
        String filepath = uri.getPath();
        if (filepath != null && filepath.length() > 0) {
            File file = new File(filepath);
            if (file.exists()) {
                hasData = true;
            }
        }
        if (hasData) return hasData;

        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            if (is != null && is.read(new byte[256]) > 0) {
                hasData = true;
            }
        } catch (Throwable t) {
            AppLog.logThrowable(t);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
        }
        return hasData;
    }

    /**
     * Maps EXIF orientation values to degrees: 3 and 2 give 180, 6 and 7 give 90, and 8 and 5 give
     * 270. 1, 4 and any other value give 0.
     */
    public static int getExifRotation(int orientation) {
        int rotation = 0;
        switch (orientation) {
            case 2:
            case 3:
                rotation = 180;
                break;
            case 5:
            case 8:
                rotation = 270;
                break;
            case 6:
            case 7:
                rotation = 90;
                break;
        }
        return rotation;
    }
}

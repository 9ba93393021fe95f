/*
 * Decides whether a list of URIs may be uploaded together, with subclasses supplying isAccepted to
 * say which file type codes are allowed. checkUris resolves each URI's type from the URI, then its
 * path, then its file name. It rejects the whole list at the first URI that is unaccepted, typed 0
 * or without data, and lets some types appear only alone and at most once.
 */
package upload.check;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import app.cache.MediaFileUtils;
import app.file.FileUtils;

import com.ntware.mobile.uniFLOWOnline.R;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public abstract class UploadUriChecker {

    /**
     * URLに含まれる文字のパターン
     */
    public static final Pattern urlPattern = Pattern.compile("(?i:http|https)://[-a-zA-Z0-9/#@%~\\$\\_\\.\\+\\!\\*\\'\\(\\)\\,\\;\\?\\:\\&\\=]+");

    public static boolean enabled = true;

    public int sourceType = 0;

    /**
     * 指定されたファイル種別がアップロード対象かどうか
     *
     * @param type int ファイル種別
     * @return boolean
     */
    public abstract boolean isAccepted(int type);


    /**
     * アップロードするリソースが適正かどうか
     *
     * @param context Context
     * @param uris List<Uri>
     * @return boolean true:アップロード対象として適切 false:アップロード対象として不適切
     */
    public boolean checkUris(final Context context, final List<Uri> uris) {
        // A null or empty list is never uploadable.
        if (uris == null || uris.size() == 0) {
            return false;
        }

        // These counters span the whole list, so the one-only and no-mixing rules apply across
        // every URI seen so far.
        int singleTypeCount = 0;
        int otherTypeCount = 0;

        for (Uri uri : uris) {
            int dataType = FileUtils.detectTypeFromUri(context, uri);

            // URI、ファイルパス、ファイル名の順に種別を判定する
            boolean accept = isAccepted(dataType);
            if (!accept) {
                // Each fallback runs only when the previous guess was not accepted, and dataType
                // keeps the latest guess.
                String filePath = MediaFileUtils.getUriPath(context, uri);
                if (filePath != null) {
                    dataType = FileUtils.detectTypeFromName(filePath);
                    accept = isAccepted(dataType);
                }
                if (!accept) {
                    // The localized unknown-file text is passed as the default name when a context
                    // is available; otherwise null is passed.
                    Resources resources = null;
                    if (context != null) {
                        resources = context.getResources();
                    }
                    String fallbackName = null;
                    if (resources != null) {
                        fallbackName = resources.getString(R.string.gl_Android_Unknown);
                    }
                    String fileName = MediaFileUtils.getUriFileName(context, uri, fallbackName);
                    dataType = FileUtils.detectTypeFromName(fileName);
                    if (isAccepted(dataType)) {
                        accept = true;
                    }
                }
            }
            // Type 0 is refused even if a subclass accepts it.
            if (!accept || dataType == 0) {
                // ここに来た時点でアップロード対象でないファイルが存在すればアップロード不可
                return false;
            }

            boolean exist = false;
            if (!exist) {
                exist = MediaFileUtils.hasUriData(context, uri);
            }
            // When the resolver reports no data, an existing local file at the resolved path also
            // counts.
            if (!exist) {
                String filePath = MediaFileUtils.getUriPath(context, uri);
                File file = null;
                if (filePath != null) {
                    file = new File(filePath);
                }
                exist = file != null && file.exists();
            }
            if (!exist) {
                return false;
            }

            // 1つだけ指定できる種別かどうか
            boolean isSelected = false;
            // E.g. two URIs of these types fail on the second one, and one of them plus any other
            // type fails at the mixing check below.
            switch (dataType) {
                case 201:
                case 301:
                case 300:
                case 302:
                case 400: {
                    isSelected = true;
                }
                break;
            }
            if (isSelected) {
                singleTypeCount++;
                if (singleTypeCount > 1) {
                    // この種別は1つまで
                    return false;
                }
            } else {
                otherTypeCount++;
            }

            if (singleTypeCount > 0 && otherTypeCount > 0) {
                // 混在は不可
                return false;
            }
        }

        return true;
    }

}

/*
 * Copies each URI in the list to a uniquely named file in the save directory. The display name
 * comes from the resolved path or the URI, and an extension is added when the name lacks one. run
 * gets the name through changeFileName and hasNameAndExtension, copies the data, and wraps each
 * copy in a PdfDocument. Cancellation is checked before each URI and again after the loop. The
 * final code is 0 when every entry was handled, 2 when canceled, and otherwise 1 or a nonzero copy
 * code, and any nonzero code sends a null document list.
 */
package app.file.save;

import app.cache.MediaFileUtils;
import app.cache.StorageDirs;
import app.cache.task.CancelableTask;
import app.document.DocumentBase;
import app.document.PdfDocument;
import app.file.FileUtils;
import app.image.ImageUtils;
import app.log.AppLog;
import app.print.control.PrintJobStarter;
import app.runtime.AppState;

import android.net.Uri;

import com.ntware.mobile.uniFLOWOnline.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies each listed URI into the directory from StorageDirs.getDirectory(8) and reports to
 * PrintJobStarter.listener. When listener is set it must be a PrintJobStarter, or the cast in run
 * throws.
 */
public class ImageSaveTask extends CancelableTask {

    /** URI リスト. */
    public final List<Uri> uris;

    /** 保存完了通知リスナ. */
    public SaveListener listener = null;

    /**
     * @param uris URI リスト
     */
    public ImageSaveTask(final List<Uri> uris) {
        super();
        this.uris = uris;
    }

    /**
     * @param fileName ファイル名
     * @return ファイル名
     */
    public final String changeFileName(final Uri uri, final String strUriPath,
            final String fileName) {
        // The result is null both for a null input and for a name that still lacks a base name or
        // extension after the fixes below.
        String result = null;
        boolean resultFlag = false;
        String wkFileName = fileName;

        // ファイル名が無い場合はnullを返す
        if (null == wkFileName) {
            result = null;

        } else {
            wkFileName = FileUtils.sanitizeFileName(wkFileName);

            // ファイル名と拡張子の判定を行う
            resultFlag = hasNameAndExtension(wkFileName);

            // ファイル名と拡張子が無い場合は追加する
            if (!resultFlag) {

                // A MIME-derived name is tried first; only if it is empty or unchanged does the
                // code fall back to detecting the type from the content.
                String updateExtensionFileName = "";

                // MimeTypeから拡張子を補う
                updateExtensionFileName = MediaFileUtils.getUriDummyFileName2(
                        AppState.appContext,
                        Uri.parse(strUriPath), wkFileName);

                // 変更後のファイル名が空か、無変更の場合は自動判定して付与を行う
                if (ImageUtils.isEmptyString(updateExtensionFileName)
                        || null == wkFileName
                        || wkFileName.equals(updateExtensionFileName)) {
                    // Detected codes map to fixed extensions, e.g. a name "scan" whose content
                    // detects as 102 becomes "scan.png"; an unmatched code adds nothing, so the
                    // recheck fails and null is returned.
                    final int type = FileUtils.detectTypeFromUri(
                            AppState.appContext, uri);

                    String extension = null;
                    switch (type) {
                        case 100:
                            extension = ".jpg";
                            break;
                        case 101:
                            extension = ".bmp";
                            break;
                        case 102:
                            extension = ".png";
                            break;
                        case 103:
                            extension = ".gif";
                            break;
                        case 104:
                            extension = ".webp";
                            break;
                        case 105:
                            extension = ".tif";
                            break;
                        case 106:
                            extension = ".pict";
                            break;
                        case 201:
                            extension = ".pdf";
                            break;
                        case 400:
                            extension = ".xps";
                            break;
                        default:
                            // 処理なし
                            break;
                    }

                    if (!ImageUtils.isEmptyString(extension)) {
                        // ファイル名に拡張子を加える
                        wkFileName = wkFileName + extension;
                        AppLog.logMessage(2, this, "changeFileName",
                                "バイナリ → 拡張子");
                    }
                } else {
                    AppLog.logMessage(2, this, "changeFileName",
                            "MIME Type → 拡張子");
                    wkFileName = updateExtensionFileName;
                }

                // ファイル名と拡張子が付与されたかどうかを判定する
                resultFlag = hasNameAndExtension(wkFileName);
            }

            // ファイル名が問題なければ戻り値に設定する
            if (wkFileName != null && resultFlag) {
                result = wkFileName;
            }
        }

        return result;
    }

    @Override
    public void run() {
        // 0 = 成功, 2 = キャンセル, それ以外 = エラー
        int result = 1;
        // The error path covers only a missing destination directory or a list that
        // ImageUtils.allNull accepts; it skips the copy loop entirely.
        boolean isError = false;
        String filePath;

        List<DocumentBase<?>> results = new ArrayList<DocumentBase<?>>();

        final String destination = StorageDirs.getDirectory(8);

        // destination を取得できない、uris が存在しない場合
        if ((null == destination) || (ImageUtils.allNull(uris))) {
            isError = true;
        }

        if (isError) {
            if (null != listener) {
                // The error path reports result 1 with a null list, passing this listener cast as
                // the starter.
                final PrintJobStarter starter = (PrintJobStarter) listener;
                // pendingJob is cleared only when a listener is set; with no listener nothing is
                // reported at all.
                PrintJobStarter.pendingJob = null;
                final PrintJobStarter.JobListener callback = PrintJobStarter.listener;
                if (null != callback) {
                    callback.onJobResult(starter, 1, null);
                }
            }
        } else {
            DocumentBase info;
            // Any break out of this labeled try skips the final "result = 0", so the result keeps
            // whatever value it had when the loop stopped.
            All: try {
                for (Object uri : uris) {
                    if (isCanceled()) {
                        result = 2;
                        // Breaking the label leaves the whole try, so result stays 2 instead of
                        // being overwritten with 0.
                        break All;
                    }

                    // Entries that are not Uri instances, including nulls, are skipped without
                    // changing the result.
                    if (!(uri instanceof Uri)) {
                        continue;
                    }

                    Uri uriInfo = (Uri) uri;
                    String fileName = "";
                    String path = uriInfo.toString();
                    String realPath = path;

                    String mediaStorePath = "content://";
                    // A content URI is first resolved to a path. The name is taken from that path
                    // only when it is no longer a content URI and data exists for it.
                    if (path.startsWith(mediaStorePath)) {
                        realPath = MediaFileUtils.getUriPath(
                                AppState.appContext,
                                Uri.parse(path));
                    }

                    if (null != realPath
                            && !realPath.startsWith(mediaStorePath)
                            && MediaFileUtils.hasUriData(AppState.appContext,
                                    Uri.parse(Uri.encode(realPath)))) {
                        int pos = realPath.lastIndexOf(File.separator);
                        // The text after the last separator becomes the name; a path ending in a
                        // separator gives an empty name and falls through to the lookup below.
                        if (pos >= 0 && pos < realPath.length()) {
                            fileName = realPath.substring(pos + 1);
                        }
                    }
                    // When the path gave no name, the URI's own file name is looked up, with the
                    // localized unknown-name string as the fallback.
                    if (fileName.length() <= 0) {
                        String unknownFileName =
                                AppState.appContext.getResources()
                                        .getString(
                                                R.string.gl_Android_Unknown);
                        fileName = MediaFileUtils.getUriFileName(
                                AppState.appContext,
                                Uri.parse(path), unknownFileName);
                    }

                    // 問題がないか判定した後に戻り値に設定する
                    fileName = changeFileName(uriInfo, path, fileName);
                    // If changeFileName could not produce a usable name, the loop stops with
                    // result still 1 and later URIs are not copied.
                    boolean resultFlag = ImageUtils.isEmptyString(fileName);

                    if (!resultFlag) {
                        int returnType = 0;

                        filePath =
                                FileUtils.createUniqueFilePath(destination
                                        + File.separator
                                        + fileName);
                        // A null unique path stops the loop with result still 1.
                        if (null == filePath) {
                            break All;
                        }

                        returnType =
                                FileUtils.copyUriToFile(AppState.appContext, Uri
                                        .parse(path), filePath);
                        // Any other copy code becomes the task's result, e.g. a copy returning 3
                        // reports 3 with a null list.
                        if (returnType == 0) {
                            File resultFile = new File(filePath);

                            // Each copy is wrapped as a PdfDocument whatever its type, and its
                            // name is set to the resolved file name.
                            info = new PdfDocument(resultFile);

                            // 対象名を変更したものを返す
                            info.name = fileName;

                            results.add(info);
                        } else {
                            result = returnType;
                            break All;
                        }
                    } else {
                        break All;
                    }
                }
                // 全件処理できた場合
                result = 0;
            } catch (Exception e) {
                // An exception skips "result = 0", so the task reports 1 unless a copy code or
                // cancellation was already set.
                AppLog.logThrowable(e);
            }

            // A cancel that arrives after the loop still overrides success, so the listener sees 2
            // and a null list.
            if (isCanceled()) {
                result = 2;
            }

            // Documents already copied are not reported once any nonzero code is set.
            if (0 != result) {
                results = null;
            }

            if (null != listener) {
                final PrintJobStarter starter = (PrintJobStarter) listener;
                PrintJobStarter.pendingJob = null;
                final PrintJobStarter.JobListener callback = PrintJobStarter.listener;
                if (null != callback) {
                    callback.onJobResult(starter, result, results);
                }
            }
        }
    }

    /**
     * @param fileName ファイル名
     * @return true = ファイル名にフルネーム, 拡張子が含まれる
     */
    public static boolean hasNameAndExtension(final String fileName) {
        if (null == fileName) {
            // ファイル名が無い場合はfalse固定
            return false;
        }

        boolean result = false;
        final String[] split = FileUtils.splitExtension(fileName);
        // splitExtension must give exactly two parts, and both must be non-empty.
        if (2 == split.length
                && !ImageUtils.isEmptyString(split[0])
                && !ImageUtils.isEmptyString(split[1])) {
            result = true;
        }

        return result;
    }

    /**
     * 保存完了通知リスナ.
     */
    public interface SaveListener {
    }
}

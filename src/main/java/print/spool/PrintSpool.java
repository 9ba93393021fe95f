/*
 * Static helpers for a print spool. writeBitmap saves a page image as a full-quality JPEG after a
 * free-space check. buildKey and joinKey form pipe-separated cache keys, and buildFilePath forms a
 * page image path from a directory, optional ids and page numbers. writePrintSpoolFile writes a
 * text index of a thumbnail and each sheet's size and image path. The methods share no state and
 * can be called in any order, returning 0 for success and 2 for failure, while writeBitmap also
 * returns 3 when space is short.
 */
package print.spool;

import android.graphics.Bitmap;

import app.file.FileUtils;
import app.log.AppLog;
import app.print.cache.logical.Paper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PrintSpool extends SpoolBase {

    /**
     * Bitmap を一時ファイルに書き込む
     *
     * @param bitmap Bitmap
     * @param path   String 保存先パス
     * @return int 0:成功 2:失敗 3:空き容量不足
     */
    @SuppressWarnings("boxing")
    public static int writeBitmap(Bitmap bitmap, String path) {
        AppLog.logClassCall(android.util.Log.VERBOSE, PrintSpool.class, "writeBitmap", "[IN]path = " + path);

        // Starts at 0 and is replaced below: 3 when space is short, otherwise 0 or 2 from the
        // write outcome.
        int result = 0;

        // Null inputs fail at once with 2, before any space check or file access.
        if (bitmap == null || path == null) {
            return 2;
        }

        //空き容量チェック
        // 確保すべき空き容量
        // width * height * 3 Byte
        boolean canStore = false;
        final File directory = new File(path).getParentFile();
        // Estimates 3 bytes per pixel; e.g. a 2480x3508 bitmap needs 2480*3508*3 = 26,099,520
        // bytes of usable space in the parent directory.
        long needSize = bitmap.getWidth() * bitmap.getHeight() * 3;

        long freeSize = 0L;
        // A path with no parent directory leaves freeSize at 0, so any bitmap with a non-zero
        // pixel count is reported as lacking space.
        if (directory != null) {
            freeSize = directory.getUsableSpace();
        }
        if (needSize > freeSize) {
            AppLog.logClassCall(android.util.Log.VERBOSE, PrintSpool.class, "checkFreeDiskSpace", "return false; (freeSize = " + freeSize + ", needSize = " + needSize + ")");
        }
        else {
            canStore = true;
        }
        AppLog.logClassCall(android.util.Log.VERBOSE, PrintSpool.class, "checkFreeDiskSpace", "result = " + canStore);

        boolean m_bResult_WriteBitmap;
        if (!canStore) {
            result = 3;
        }
        else {
            OutputStream stream = null;
            Bitmap.CompressFormat format;

            // The output is JPEG at quality 100 whatever extension the path carries.
            format = Bitmap.CompressFormat.JPEG;

            // 圧縮時のクォリティは100%
            int quality = (int) (100.0f * 1.0f);

            try {
                // Any failure while opening or compressing leaves m_bResult_WriteBitmap false, so
                // the cleanup below removes the file.
                stream = new BufferedOutputStream(new FileOutputStream(path), 1024);
                m_bResult_WriteBitmap = bitmap.compress(format, quality, stream);
            }
            catch (FileNotFoundException e) {
                AppLog.logThrowable(e);
                m_bResult_WriteBitmap = false;
            }
            catch (Throwable e) {
                AppLog.logThrowable(e);
                m_bResult_WriteBitmap = false;
            }
            finally {
                // Flush and close are tried separately so a flush failure still lets the stream
                // close; neither failure changes the write result.
                if (stream != null) {
                    try {
                        stream.flush();
                    }
                    catch (IOException e) {
                        AppLog.logThrowable(e);
                    }
                    try {
                        stream.close();
                    }
                    catch (IOException e) {
                        AppLog.logThrowable(e);
                    }
                }
            }

            // 書き込みに失敗した場合はファイルを削除する
            if (!m_bResult_WriteBitmap) {
                // A failed write can leave a partial or empty file behind; deleting it keeps later
                // readers from picking up a broken image.
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }

            {
                AppLog.logClassCall(android.util.Log.VERBOSE, PrintSpool.class, "write", "written = " + m_bResult_WriteBitmap);

                if (m_bResult_WriteBitmap) {
                    result = 0;
                }
                else {
                    result = 2;
                }
            }
        }

        AppLog.logClassCall(android.util.Log.VERBOSE, PrintSpool.class, "writeBitmap", "[OUT]ret = " + result);

        return result;
    }

    /**
     * キーを作成する<br>
     *
     * @param width          int 画像データ幅
     * @param height         int 画像データ高さ
     * @return キー文字列
     */
    public static String buildKey(int width, int height) {
        // Fixes dpi1000 at 1000 and ncolor and bpc at 0, and uses white_ plus the height as the
        // hash field; e.g. buildKey(100, 200) gives 1000|100|200|0|0|white_200.
        String key = joinKey(1000
                , width
                , height
                , 0
                , 0
                , "white" + "_" + height);
        return key;
    }

    /**
     * キーを取得する。<br>
     *
     * @param dpi1000     int 解像度1000倍
     * @param width       int 画像データ幅
     * @param height      int 画像データ高さ
     * @param ncolor      int 色
     * @param bpc         int BPC
     * @param hash        String ハッシュ値
     * @return 作成キー
     */
    public static String joinKey(int dpi1000, int width, int height, int ncolor, int bpc, String hash) {
        // Joins the six fields with | in parameter order, with no escaping, so a hash that
        // contains | yields a key with extra separators; a null hash is appended as the text null.
        String key = new StringBuilder()
                .append(dpi1000).append("|")
                .append(width).append("|")
                .append(height).append("|")
                .append(ncolor).append("|")
                .append(bpc)
                .append("|")
                .append(hash)
                .toString();

        return key;
    }

    /**
     * 画像ファイルパスを作成する
     *
     * @param dir         String 作成ファイルディレクトリ
     * @param devId       String デバイスID
     * @param ssId        String ジョブID
     * @param page        int ページ数
     * @param totalPage   int 枚数
     * @return String 作成したキャッシュファイルパス
     */
    public static String buildFilePath(String dir, String devId, String ssId, int page, int totalPage) {
        StringBuilder builder = new StringBuilder();

        // The directory is always followed by the separator, and devId and ssId are each added
        // with a trailing underscore only when non-null; e.g. ("/spool", "dev", null, 2, 5) gives
        // /spool/dev_2_5 where the separator is /.
        builder.append(dir).append(File.separator);

        if (devId != null) {
            builder.append(devId).append("_");
        }

        if (ssId != null) {
            builder.append(ssId).append("_");
        }

        builder.append(String.valueOf(page)).append("_").append(String.valueOf(totalPage));

        return builder.toString();
    }

    /**
     * プリントスプールファイルを書き込む。
     * フォーマットは
     * 3.00</br>
     * 500|500|2|1</br>
     * thumbnailPath</br>
     * 3508|2480|path1</br>
     * 3508|2480|path2</br>
     * 3508|2480|path3</br>
     * のように保存する。
     *
     * @param writeSheetInfo List<Paper> 出力シート情報
     * @param thumbnailPath  String サムネイルデータ画像パス
     * @param width          int サムネイル幅
     * @param height         int サムネイル高さ
     * @param nupRow         int 行
     * @param nupColumn      int 列
     * @param spoolFilePath  String プリントスプールパス
     *
     * @return int 0:成功 2:失敗
     *
     * @see Paper
     */
    public static int writePrintSpoolFile(List<Paper> writeSheetInfo, String thumbnailPath, int width, int height, int nupRow, int nupColumn, String spoolFilePath) {
        AppLog.logClassCall(android.util.Log.VERBOSE, PrintSpool.class, "writePrintSpoolFile", "[IN]thumbnailPath = " + thumbnailPath + ", width = " + width + ", height = " + height + ", nupRow = " + nupRow + ", nupColumn = " + nupColumn + ", spoolFilePath = " + spoolFilePath);

        int result = 0;

        // Only thumbnailPath and spoolFilePath are checked; writeSheetInfo must be non-null
        // because the loop below iterates it directly.
        if (thumbnailPath == null || spoolFilePath == null) {
            return 2;
        }

        List<String> strArray = new ArrayList<String>();

        // ファイルの最初の行はファイルフォーマットバージョンを設定する。
        final String formatVersion = "3.00";
        strArray.add(formatVersion);

        // ファイルの次の行には、サムネイルの情報を以下の形式で設定する。
        // width|height|nupRow|nupColumn
        {
            StringBuilder builder = new StringBuilder();

            builder.append(width).append("|").append(height).append("|").append(nupRow).append("|").append(nupColumn);

            strArray.add(builder.toString());
        }

        // ファイルの次の行には、サムネイル画像のファイルパスを設定する。
        strArray.add(thumbnailPath);

        // Each sheet adds one width|height|path line in list order; an empty list yields a file
        // with only the three header lines.
        for (Paper info : writeSheetInfo) {
            // A null entry stops the loop with result 2, and the short-circuit below then skips
            // writing the file entirely.
            if (info == null) {
                result = 2;
                break;
            }

            StringBuilder builder = new StringBuilder();
            builder.append(info.getWidth()).append("|").append(info.getHeight()).append("|").append(info.getSpoolFilePath());

            strArray.add(builder.toString());
        }

        // Lines are written only after all of them are built, and a writeLines failure turns the
        // result into 2.
        if (result == 0 && !FileUtils.writeLines(strArray, spoolFilePath, false)) {
            result = 2;
        }

        AppLog.logClassCall(android.util.Log.VERBOSE, PrintSpool.class, "writePrintSpoolFile", "[OUT]ret = " + result);

        return result;
    }
}

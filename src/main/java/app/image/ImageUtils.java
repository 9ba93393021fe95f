/*
 * Static helpers with no shared state, used by crop editing, list scrolling, file copying, string
 * encryption and media metadata. The Quad helpers share one index scheme: 0 to 3 pick a corner
 * through getCorner, and 4 to 7 pick an entry of midpoints or a pair of corners. measureSpan,
 * getScrollOffset and getScrollRange apply the same empty-layout guard and estimate scrollbar
 * values from the children now laid out. encrypt writes a four-digit length prefix, a Base64 IV
 * and Base64 ciphertext, and decrypt splits that same layout again. loadImageSize reads values
 * from a SparseArray and, when the rotation or size is missing, works it out and writes it back
 * into the map.
 */
package app.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.MediaFileUtils;
import app.crypto.CipherConstants;
import app.file.FileUtils;
import app.log.AppLog;
import app.scan.correction.quad.Line;
import app.scan.correction.quad.Quad;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;
import jp.co.fenrovex.android.cnml.util.param.CNMLNativeParam;

public final class ImageUtils {

    /**
     * Maps an outer index 4 to 7 onto midpoints 0 to 3 and returns a new PointF copied from it, so
     * a caller can move the result without changing the quad.
     */
    public static PointF getCropPoint(int selectType, Quad quad) {
        // Any index outside 4 to 7, corner indices included, falls back to 4, which means midpoint
        // 0.
        if (!isOuterIndex(selectType)) {
            selectType = 4;
        }
        // The bounds check keeps a midpoints array shorter than four from throwing; for example,
        // index 7 with only two midpoints falls back to 0.
        int index = selectType - 4;
        if (index < 0 || index >= quad.midpoints.length) {
            index = 0;
        }
        return new PointF(quad.midpoints[index].x, quad.midpoints[index].y);
    }

    public static boolean isOuterIndex(int index) {
        return index >= 4 && index <= 7;
    }

    /**
     * Returns the corner for indices 0 to 3; any other value, including the outer indices 4 to 7,
     * falls back to corner 0.
     */
    public static PointF getCornerPoint(int selectType, Quad quad) {
        if (!isInnerIndex(selectType)) {
            selectType = 0;
        }
        return quad.getCorner(selectType);
    }

    public static boolean isInnerIndex(int index) {
        return index >= 0 && index <= 3;
    }

    /**
     * Dispatches on the index range: 4 to 7 go to getCropPoint and everything else goes to
     * getCornerPoint, which maps unknown values to corner 0. So a non-null quad always yields a
     * point, and null comes back only for a null quad.
     */
    public static PointF getPointOrNull(int selectType, Quad quad) {
        if (quad == null) {
            return null;
        }
        if (isOuterIndex(selectType)) {
            return getCropPoint(selectType, quad);
        }
        return getCornerPoint(selectType, quad);
    }

    /**
     * True for a null list, an empty list, or a list whose elements are all null; the scan stops
     * at the first non-null element.
     */
    public static boolean allNull(List<?> list) {
        boolean allNull = true;
        if (list != null) {
            if (list.size() > 0) {
                for (Object element : list) {
                    if (element != null) {
                        allNull = false;
                        break;
                    }
                }
            }
        }
        return allNull;
    }

    /**
     * True only for null or the empty string; a string of spaces counts as not empty.
     */
    public static boolean isEmptyString(String str) {
        boolean z = false;
        if (str != null) {
            if (!"".equals(str)) {
                return z;
            }
        }
        z = true;
        return z;
    }

    public static boolean equalsNullable(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        }
        if (str1 == null || str2 == null) {
            return false;
        }
        return str1.equals(str2);
    }

    /**
     * Removes prefix and suffix only when both are present; otherwise str comes back unchanged.
     * For example, "[a]" with "[" and "]" gives "a".
     */
    public static String stripWrapper(String str, String prefix, String suffix) {
        // The length check stops prefix and suffix from overlapping: with "\"" as both, the
        // one-character string "\"" starts and ends with it but is shorter than 2, so it is
        // returned as is.
        if (str == null || str.isEmpty() || !str.startsWith(prefix)
                || !str.endsWith(suffix)
                || str.length() < prefix.length() + suffix.length()) {
            return str;
        }
        return str.substring(prefix.length(), str.length() - suffix.length());
    }

    /**
     * Copies an asset into fileName and replaces any existing content, because append is false. It
     * returns true only when copyStreamToFile reports success.
     */
    public static boolean copyAssetToFile(Activity activity, String assetName,
            String fileName) {
        AssetManager assetManager = activity.getResources().getAssets();
        InputStream fis = null;
        try {
            fis = assetManager.open(assetName);

            // copyStreamToFile leaves the input stream open, so this method closes the asset
            // stream itself in the finally block.
            boolean write = copyStreamToFile(fis, new File(fileName), false);

            if (write == true) {
                // 成功
                return true;
            }
        } catch (Exception e) {
        } finally {
            // A return inside finally overrides the try block's result, so a failure closing the
            // asset stream turns a successful copy into false.
            try {
                // ストリームを閉じる
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                // 失敗
                return false;
            }
        }

        return false;
    }

    /**
     * Reads inStream to its end into the file, overwriting it or appending to it as the flag says.
     * It never closes inStream, so the caller keeps ownership of it.
     */
    public static boolean copyStreamToFile(InputStream inStream, File file,
            boolean append) {
        boolean res = false;
        FileOutputStream fos = null;
        try {
            byte[] buf = new byte[16 * 1024];
            fos = new FileOutputStream(file, append);
            // The loop ends only when read returns -1; a zero-length read writes nothing and reads
            // again.
            for (int len = 0; len >= 0;) {
                len = inStream.read(buf);
                if (len <= 0) {
                    continue;
                }
                fos.write(buf, 0, len);
            }
            // Reached only if every read and write succeeded; any exception skips it and the
            // result stays false. A failure closing the output file is ignored and does not change
            // the result.
            res = true;
        } catch (Exception e) {
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignore) {
            }
        }
        return res;
    }

    /**
     * For an outer index, returns the corner one step back, (index + 3) % 4: 4 gives corner 3, 5
     * gives 0, 6 gives 1 and 7 gives 2.
     */
    public static PointF getRotatedPoint(int selectType, Quad crop) {
        if (!isOuterIndex(selectType)) {
            selectType = 4;
        }
        return crop.getCorner((selectType + 3) % 4);
    }

    /**
     * Builds a Line from corner (index + 3) % 4 and corner index % 4. For example, index 5 pairs
     * corner 0 with corner 1, and a non-outer index is treated as 4, which pairs corner 3 with
     * corner 0.
     */
    public static Line getPointPair(int selectType, Quad quad) {
        if (!isOuterIndex(selectType)) {
            selectType = 4;
        }
        return new Line(getRotatedPoint(selectType, quad),
                quad.getCorner(selectType % 4));
    }

    /**
     * Returns 0 when nothing is laid out. Without smooth scrolling, the span is the number of
     * adapter positions from the first to the last child inclusive. With smooth scrolling, it is
     * the pixel distance from the first child's decorated start to the last child's decorated end,
     * capped at the helper's total space.
     */
    public static int measureSpan(RecyclerView.State state, OrientationHelper orientationHelper,
            View firstChild, View lastChild, RecyclerView.LayoutManager layoutManager,
            boolean smoothScrollbarEnabled) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || firstChild == null
                || lastChild == null) {
            return 0;
        }

        if (!smoothScrollbarEnabled) {
            return Math.abs(layoutManager.getPosition(firstChild)
                    - layoutManager.getPosition(lastChild)) + 1;
        }

        final int start = orientationHelper.getDecoratedEnd(lastChild);
        final int end = orientationHelper.getDecoratedStart(firstChild);
        final int smallestSize = start - end;
        return Math.min(orientationHelper.getTotalSpace(), smallestSize);
    }

    /**
     * Estimates how far the list has scrolled. Positions are ordered with min and max, so it does
     * not matter which child is passed as first. For example, with children at positions 10 to 14
     * covering 500 px, each row averages 100 px, so ten rows before them give 1000 px. The pixels
     * by which the first child has scrolled past the padding start are then added.
     */
    public static int getScrollOffset(RecyclerView.State state, OrientationHelper orientationHelper,
            View firstChild, View lastChild, RecyclerView.LayoutManager layoutManager,
            boolean smoothScrollbarEnabled, boolean reverseLayout) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || firstChild == null
                || lastChild == null) {
            return 0;
        }
        final int firstChildPos = Math.min(layoutManager.getPosition(firstChild),
                layoutManager.getPosition(lastChild));
        final int lastChildPos = Math.max(layoutManager.getPosition(firstChild),
                layoutManager.getPosition(lastChild));
        // In a reversed layout, the items counted as before are the ones after the last visible
        // position. For example, 100 items with the last child at 14 gives 100 - 14 - 1 = 85.
        final int itemsBefore = reverseLayout
                ? Math.max(0, state.getItemCount() - lastChildPos - 1)
                : Math.max(0, firstChildPos);
        if (!smoothScrollbarEnabled) {
            return itemsBefore;
        }
        final int laidOutArea = Math.abs(orientationHelper.getDecoratedEnd(lastChild)
                - orientationHelper.getDecoratedStart(firstChild));
        final int itemRange = Math.abs(layoutManager.getPosition(firstChild)
                - layoutManager.getPosition(lastChild)) + 1;
        // The float division keeps the fractional row size; with integer division, 500 px over 3
        // rows would lose the remaining pixels.
        final float avgSizePerRow = (float) laidOutArea / itemRange;

        // getStartAfterPadding minus the first child's decorated start is positive when that child
        // is partly scrolled off. For example, a start of 0 and a child starting at -30 adds 30
        // px.
        return Math.round((float) itemsBefore * avgSizePerRow
                + (orientationHelper.getStartAfterPadding()
                        - orientationHelper.getDecoratedStart(firstChild)));
    }

    /**
     * Without smooth scrolling, the range is simply the item count. Otherwise the average laid-out
     * row size is scaled up to all items: 500 px over 5 rows times 100 items gives 10000.
     */
    public static int getScrollRange(RecyclerView.State state, OrientationHelper orientationHelper,
            View firstChild, View lastChild, RecyclerView.LayoutManager layoutManager,
            boolean smoothScrollbarEnabled) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || firstChild == null
                || lastChild == null) {
            return 0;
        }

        if (!smoothScrollbarEnabled) {
            return state.getItemCount();
        }

        // 表示中の範囲から全体の長さを見積もる
        final int laidOutArea = orientationHelper.getDecoratedEnd(lastChild)
                - orientationHelper.getDecoratedStart(firstChild);
        final int laidOutRange = Math.abs(layoutManager.getPosition(firstChild)
                - layoutManager.getPosition(lastChild)) + 1;
        return (int) ((float) laidOutArea / laidOutRange * state.getItemCount());
    }

    /**
     * ストリームと暗号化IVのBase64文字数を連結し暗号化する.
     * 
     * データを暗号化する。 暗号化IVは4桁のBase64文字数（10進数）データを連結する。
     * 
     * @param target 暗号化対象の文字列(UTF-8)
     * @return 暗号化後の文字列(ASCIIのBase64)
     */
    @SuppressLint("DefaultLocale")
    public static String encrypt(String target) {
        // 引数がnullの場合は処理なし
        if (target == null) {
            return null;
        }

        // Stays null unless a key is available and both the IV and the ciphertext are non-empty;
        // any cipher exception in the list below also leaves null.
        String result = null;
        try {
            // 暗号の設定
            Cipher c = Cipher
                    .getInstance(new String(CipherConstants.TRANSFORMATION, StandardCharsets.UTF_8));

            // 暗号鍵の生成
            SecretKey secretKey = CNMLNativeParam.generateParam();
            // 暗号鍵が取得できて、引数が入っていれば暗号化する
            if (secretKey != null) {
                // No IV is passed, so the provider chooses one, and getIV reads it back so that it
                // can be stored with the data.
                c.init(Cipher.ENCRYPT_MODE, secretKey);

                byte[] iv = c.getIV();
                // getBytes uses the platform default charset, while decrypt rebuilds the string
                // with new String(byte[]), which uses the same default.
                byte[] cryptData = c.doFinal(target.getBytes());
                if (iv != null && iv.length > 0 && cryptData != null
                        && cryptData.length > 0) {
                    // 4桁のBase64文字数データ(10進数)
                    String base64String = Base64.encodeToString(iv,
                            Base64.NO_WRAP | Base64.URL_SAFE);
                    // The prefix is the IV's Base64 length padded to four digits. If the IV
                    // encodes to 24 characters, the output is "0024", then those 24 characters,
                    // then the ciphertext's Base64.
                    result = String
                            .format("%04d",
                                    Integer.valueOf(base64String.length()));
                    // 暗号化iv
                    result += base64String;
                    // 暗号化暗号データ
                    result += Base64.encodeToString(cryptData,
                            Base64.NO_WRAP | Base64.URL_SAFE);
                }
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (BadPaddingException e) {
        } catch (InvalidKeyException e) {
        }

        // 暗号文字列を返す
        return result;
    }

    /**
     * 連結されたIVのBase64文字数をもとに、復号化する.
     * 
     * データを復号化する。 文字列先頭の4桁は連結されたBase64のIVの文字数を表すため、これを参考に切り取り
     * データを分離する。
     * 
     * @param encrypt 復号化対象の文字列(ASCIIのBase64)
     * @return 複合化後の文字列(UTF-8)
     */
    public static String decrypt(String encrypt) {

        // データが空なら処理なし
        final String NUMBER_FORMAT = "0000";
        // Returns null for null or empty input, a missing key, a zero IV length, or any parsing,
        // Base64 or cipher failure caught below.
        String result = null;
        if (encrypt != null && encrypt.length() > 0) {
            // Input shorter than four characters, or an IV length pointing past the end, throws
            // IndexOutOfBoundsException, which is caught and leaves the result null.
            try {
                // 暗号解読用鍵の取得
                SecretKey secretKey = CNMLNativeParam.generateParam();

                // 先頭4桁のBase64文字数(10進数)を取得
                String base64lengthBuf = encrypt.substring(0,
                        NUMBER_FORMAT.length());
                // 先頭4桁以後の文字列から、Base64のIV文字数分を取得
                int base64iv_length = Integer.parseInt(base64lengthBuf);
                // A prefix of "0000" means there is no IV to split off, so nothing is decrypted.
                if (base64iv_length > 0) {
                    // The IV occupies the characters after the four-digit prefix, and the rest is
                    // ciphertext. With prefix "0024", the IV is characters 4 to 27 and the
                    // ciphertext starts at 28.
                    String base64iv = encrypt.substring(NUMBER_FORMAT.length(),
                            base64iv_length + NUMBER_FORMAT.length());
                    // IV以後の文字列を暗号データとして取得
                    String base64text = encrypt
                            .substring(Integer.parseInt(base64lengthBuf)
                                    + NUMBER_FORMAT.length());

                    // Base64からバイトデータにデコード
                    byte[] iv = null;
                    if (base64iv != null) {
                        iv = Base64.decode(base64iv,
                                Base64.NO_WRAP | Base64.URL_SAFE);
                    }
                    byte[] encryptData = null;
                    if (base64text != null) {
                        encryptData = Base64.decode(base64text,
                                Base64.NO_WRAP | Base64.URL_SAFE);
                    }
                    // 鍵かIVかデータか取得できていなかったらエラー
                    if (secretKey != null && iv != null && encryptData != null) {
                        // IVの設定
                        IvParameterSpec ivPs = new IvParameterSpec(iv);

                        Cipher c = Cipher
                                .getInstance(new String(CipherConstants.TRANSFORMATION,
                                        StandardCharsets.UTF_8));
                        // The IV taken from the string must be passed back in here; decrypting
                        // with a different IV under the same transformation would not reproduce
                        // the data encrypt started from.
                        c.init(Cipher.DECRYPT_MODE, secretKey, ivPs);
                        byte[] byteBuf = c.doFinal(encryptData);

                        if (byteBuf != null) {
                            result = new String(byteBuf);
                        }
                    }
                }
            } catch (NumberFormatException e) {
            } catch (NoSuchAlgorithmException e) {
            } catch (NoSuchPaddingException e) {
            } catch (InvalidKeyException e) {
            } catch (InvalidAlgorithmParameterException e) {
            } catch (IllegalBlockSizeException e) {
            } catch (BadPaddingException e) {
            } catch (IndexOutOfBoundsException e) {
            } catch (IllegalArgumentException e) {
            }
        }

        return result;
    }

    /**
     * 0は0、1は-1、それ以外は1を返す.
     * 
     * @param sign 変換元の値
     * @return 変換後の値
     */
    public static int encodeSign(int sign) {
        // Only 0 and 1 are mapped specially; every other value, negatives included, becomes 1.
        switch (sign) {
        case 0:
            return 0;
        case 1:
            return -1;
        default:
            return 1;
        }
    }

    /**
     * Returns the host in lower case, or "" for null or empty input, a URL the URL constructor
     * rejects, or a URL with no host part.
     */
    public static String getUrlHost(String urlString) {
        if (urlString == null || urlString.isEmpty()) {
            return "";
        }

        // アドレスからURLを作成してホスト名を取得
        URL url;
        try {
            url = new URL(urlString);
            String host = url.getHost();
            // toLowerCase without a Locale follows the default locale.
            host = host.toLowerCase();

            return host;
        } catch (MalformedURLException e) {
        }

        // 解析に失敗したら空文字を返す
        return "";
    }

    /**
     * A null string returns the default silently, while unparsable text returns the default and
     * logs the exception through AppLog.
     */
    public static int parseIntOrDefault(String integer, int defaultValue) {
        int number = defaultValue;
        if (integer != null) {
            try {
                number = Integer.parseInt(integer);
            } catch (NumberFormatException suppress) {
                AppLog.logThrowable(suppress);
            }
        }
        return number;
    }

    /**
     * メディア画像サイズを読み込む(loadImageSizeのデフォルト値0版)
     * 
     * @param metaData メディアメタ
     * @param key 取得キー
     * @return サイズ
     */
    public static int loadImageSizeDefault(SparseArray<Object> metaData, int key) {
        return loadImageSize(metaData, key, 0);
    }

    /**
     * メディア画像サイズを読み込む.
     * 
     * @param metaData メディアメタ
     * @param key 取得キー
     * @param def デフォルト値
     * @return サイズ
     */
    public static int loadImageSize(final SparseArray<Object> metaData,
            int key, int def) {
        // Values worked out below are written into metaData, so later reads of the same key find
        // them without recomputing.
        if (metaData == null) {
            return def;
        }
        // サイズを取得
        int size = getIntValue(metaData, key, def);
        // For key 4, the stored rotation or the default def counts as missing when it is -1;
        // passing def = -1 for an absent key also triggers this lookup. The rotation is then taken
        // from the EXIF orientation of the file path stored under key 8, but only when the value
        // under key 7 is 100.
        if (key == 4 && size == -1) {
            // 回転角度を読み込み
            int mediaType = getIntValue(metaData, 7, 0);
            if (mediaType == 100) {
                // 値が取得できず画像の場合
                String dataPath = getStringValue(metaData, 8, null);
                if (!isEmptyString(dataPath)) {
                    int orientation = MediaFileUtils.getExifOrientation(dataPath);
                    size = MediaFileUtils.getExifRotation(orientation);
                    // 取得できたら書き込み
                    metaData.put(key, size);
                }
            }
        } else if ((key == 5 || key == 6) && size == 0) {
            // For key 5 or 6, a value of 0 counts as missing. The path under key 8 is then decoded
            // with inJustDecodeBounds, which fills the dimensions without keeping pixels. This
            // happens when the media type under key 7 passes isOfficeFormat or a string exists
            // under key 3.
            int mediaType = getIntValue(metaData, 7, 0);
            // 画像サイズを読み込み
            if (FileUtils.isOfficeFormat(mediaType)
                    || getStringOrNull(metaData, 3) != null) {
                // サイズ取得不明かつOfficeドキュメントサムネイルの場合、サムネイル画像を元にサイズを取得
                String dataPath = getStringValue(metaData, 8, null);
                if (!isEmptyString(dataPath)) {
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inJustDecodeBounds = true;
                    CNMLUtil.decodeImage(dataPath, op, false,
                            getStringOrNull(metaData, 3));
                    // Both dimensions are stored together, so asking for key 5 also fills key 6
                    // for a later call.
                    metaData.put(5, op.outWidth);
                    metaData.put(6, op.outHeight);
                }
            }
        }
        // 再取得
        size = getIntValue(metaData, key, def);
        // Reading again returns the value just stored, or falls back to def or the old stored
        // value when nothing was written.
        return size;
    }

    /**
     * 整数地を取得する.
     * 
     * @param metaData バンドル
     * @param key キー
     * @param def デフォルト値
     * @return 値
     */
    public static int getIntValue(SparseArray<Object> metaData, int key,
            int def) {
        // Only an Integer value counts; a missing key or a value of any other type returns def.
        // metaData must not be null here, and loadImageSize checks this before calling.
        int result = def;
        try {
            Object tmp = metaData.get(key);
            if (tmp instanceof Integer) {
                result = (Integer) tmp;
            }
        } catch (NumberFormatException suppress) {
        }
        return result;
    }

    /**
     * 文字列を取得する.
     * 
     * @param metaData バンドル
     * @param key キー
     * @return 値
     */
    public static String getStringOrNull(SparseArray<Object> metaData, int key) {
        return getStringValue(metaData, key, null);
    }

    /**
     * 文字列を取得する.
     * 
     * @param metaData バンドル
     * @param key キー
     * @param def デフォルト値
     * @return 値
     */
    public static String getStringValue(SparseArray<Object> metaData, int key,
            String def) {
        // Unlike getIntValue, this method accepts a null map and returns def for it.
        String result = def;
        if (metaData != null) {
            try {
                Object tmp = metaData.get(key);
                if (tmp instanceof String) {
                    result = (String) tmp;
                }
            } catch (Exception suppress) {
            }
        }
        return result;
    }

    /**
     * 文字列を正規表現で条件確認.
     * 
     * @param str 文字列
     * @param chars 正規表現パターン
     * @return true 一致
     */
    public static boolean matchesCharSet(String str, String chars) {
        if (str != null) {
            // chars becomes the body of a regex character class, so ranges work. For example,
            // "0-9a-f" gives "^[0-9a-f]+$". The + requires at least one character, so an empty str
            // returns false.
            String regex = "^[" + chars + "]+$";
            return str.matches(regex);
        }
        return false;
    }

    /**
     * 行列からスケールを取得する.
     * 
     * @param matrix 行列
     * @return スケール
     */
    public static float getMatrixScale(Matrix matrix) {
        // Android's getValues puts the x scale at index 0 and the x skew at index 1. Under a
        // 90-degree rotation the scale moves into the skew slot: a scale of 2 rotated 90 degrees
        // gives values 0 and -2, so 2 is returned. If both are 0, the result is 1.
        float scale = 1f;
        float[] cal = new float[9];
        matrix.getValues(cal);

        if (cal[0] > 0) {
            scale = cal[0];
        } else if (cal[0] < 0) {
            scale = -1 * cal[0];
        } else if (cal[1] < 0) {
            scale = -1 * cal[1];
        } else if (cal[1] > 0) {
            scale = cal[1];
        }
        return scale;
    }

    /**
     * 行列サイズを取得する.
     * 
     * @param rectBounds 行列
     * @param width 幅
     * @param height 高さ
     * @return 値
     */
    public static RectF mapRectBounds(Matrix rectBounds, int width, int height) {
        // Maps the rectangle (0, 0, width, height) through the matrix and returns its axis-aligned
        // bounds. For example, a 2x scale turns 100 by 50 into (0, 0, 200, 100). It returns null
        // for a null matrix or a non-positive size.
        if (rectBounds != null && width > 0 && height > 0) {
            RectF bounds = new RectF();
            rectBounds.mapRect(bounds, new RectF(0, 0, width, height));
            return bounds;
        }
        return null;
    }

    /**
     * 復号化されたストリームを返す.
     * 
     * @param ins 暗号ストリーム
     * @param key 復号化キー
     * @return 復号化後ストリーム
     */
    public static CipherInputStream decryptStream(InputStream ins, String key) {

        // Sets up RC4 decryption with the key string's default-charset bytes. Any setup failure,
        // including a null key, is caught as a Throwable and returns null.
        Cipher cipher = null;
        boolean isError = false;
        try {
            cipher = Cipher.getInstance("ARC4");
            SecretKeySpec key_spec = new SecretKeySpec(key.getBytes(), "RC4");
            cipher.init(Cipher.DECRYPT_MODE, key_spec);
        } catch (Throwable e) {
            isError = true;
        } finally {
            if (isError) {
                // 復号化エラー
                return null;
            }
            // The cipher stream decrypts lazily as it is read, and reads go through a buffer
            // unless the input is already a BufferedInputStream.
            if (!(ins instanceof BufferedInputStream)) {
                ins = new BufferedInputStream(ins);
            }
            // Closing the returned CipherInputStream also closes the stream passed in, so the
            // caller should close only the returned one.
            CipherInputStream cis = new CipherInputStream(ins, cipher);
            return cis;
        }
    }

    /**
     * 文字列をダブルクオートで囲い, カンマ区切りで繋げる.
     * 
     * @param words 対象
     * @return "aa","bb","cc"
     */
    public static String joinQuoted(ArrayList<String> words) {
        // Both a null list and an empty list give the two-character text "\"\"". Elements are not
        // escaped, and a null element is written as null.
        if (words == null) {
            return "\"\"";
        }

        final String Q = "\"";
        String printText = Q + Q;
        if (words.size() > 0) {
            printText = Q + words.get(0) + Q;
            if (words.size() > 1) {
                for (int i = 1; i < words.size(); i++) {
                    // Each later word is added as comma, quote, word, quote; for example,
                    // ["aa","bb"] becomes "aa","bb" with each word quoted.
                    printText += ",\"" + words.get(i) + Q;
                }
            }
        }
        return printText;
    }

    /**
     * 変更範囲を返す.
     * 
     * @param drawableRect 向き変更範囲
     * @param textRect テキスト範囲
     * @return 結果
     */
    public static String describeRects(Rect drawableRect, Rect textRect) {
        // Builds a string such as <DrawableRect>="Rect(0, 0 - 10, 10)";<TextRect>="…"; using
        // Rect.toString. When textRect is null, a fixed <Detail> message takes its place.
        StringBuilder desc = new StringBuilder();
        desc.append("<DrawableRect>=\"").append(drawableRect).append("\";");

        if (textRect != null) {
            desc.append("<TextRect>=\"").append(textRect);
        } else {
            desc.append("<Detail>=\"")
                    .append("Text drawable area is vanished");
        }
        // Closes the quote opened by whichever branch ran, so both forms end with a quote and a
        // semicolon.
        desc.append("\";");

        return desc.toString();
    }

}

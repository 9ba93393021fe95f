/*
 * Represents one output sheet of fixed pixel size and gathers the entries that make it up:
 * temporary image file paths and white-space keys are appended to createdFiles, then
 * createSpoolFile writes that list line by line into a spool file whose path is also given to the
 * owning CNMLPrintLayouter. clearCreatedFiles deletes the listed files and the spool file and
 * empties the list. The static bitmap helpers rethrow OutOfMemoryError to the caller; apart from
 * drawScaledBitmap, which lets other errors propagate, they log other failures and return null.
 * matchBytes compares two byte ranges.
 */
package app.print.cache.logical;

import app.image.ImageUtils;

import app.log.AppLog;
import app.file.FileUtils;
import print.spool.PrintSpool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.File;
import java.util.ArrayList;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;

/**
 * 出力用紙作成クラス。
 */
public class LogicalPaper implements Paper {
    public String imagePath = null;

    public int imageWidth = 0;

    public int imageHeight = 0;

    public int imageOrientation = 0;

    public int imageFileType = 0;

    public Matrix imageMatrix = null;

    public String imageMime = null;

    /**
     * 作成した一時ファイルリスト。
     */
    public final ArrayList<String> createdFiles = new ArrayList<String>();

    /**
     * 面付けバッチファイルパス。
     */
    public String spoolFilePath = null;

    /**
     * 出力ファイルディレクトリパス。
     */
    public final String outputDir;

    /**
     * 紙の幅（px)。
     */
    public final int logicalWidth;

    /**
     * 紙の高さ(px)。
     */
    public final int logicalHeight;

    /**
     * 用紙サイズのタイプ。
     */
    public final int sizeType;

    /**
     * オーナーであるレイアウターへの参照。
     */
    public final CacheOwner owner;

    /**
     * コンストラクター。
     * @param width 紙の幅(px)。
     * @param height 紙の高さ(px)。
     * @param size 用紙サイズのタイプ。
     * @param outputDir 画像出力ディレクトリ。
     * @param owner レイアウトクラス。
     */
    public LogicalPaper(int width, int height, int size, String outputDir, CacheOwner owner) {
        // Size and owner are stored as given with no range check; nothing is written to disk until
        // createSpoolFile.
        this.logicalWidth = width;
        this.logicalHeight = height;
        this.sizeType = size;
        this.outputDir = outputDir;
        this.owner = owner;
        AppLog.logMessage(3, this, "CNMLPrintLogicalPaper", "[new Logical Paper]" + size);
    }

    /**
     * 紙の幅を取得する。
     * @return 紙の幅(px)。
     */
    @Override
    public int getWidth() {
        return this.logicalWidth;
    }

    /**
     * 紙の高さを取得する。
     * @return 紙の高さ(px)。
     */
    @Override
    public int getHeight() {
        return this.logicalHeight;
    }

    /**
     * 面付け情報のバッチファイルパスを取得する。
     * @return 面付け情報のバッチファイルパス、又はnullを返す。
     */
    @Override
    public String getSpoolFilePath() {
        // Returns null until createSpoolFile succeeds, and again after clearCreatedFiles.
        AppLog.logMessage(3, this, "getSpoolFilePath", this.spoolFilePath);
        return this.spoolFilePath;
    }

    /**
     * 作成した一時ファイルを記録リストに追加する。
     * @param path 一時ファイルパス。
     */
    public final void addCreatedFile(String path) {
        // Null paths are ignored; duplicates are kept, so the same path can be listed and written
        // to the spool file twice.
        if (path != null) {
            this.createdFiles.add(path);
        }
    }

    /**
     * 作成した一時ファイルをレイアウターの一時ファイルリストに追加する。
     * @param path 一時ファイルパス。
     */
    public final void addTemporaryFile(String path) {
        if (path != null) {
            // The owner must be a CNMLPrintLayouter here: any other CacheOwner makes this cast
            // throw ClassCastException, and a null owner throws NullPointerException when
            // tempFilePaths is read.
            CNMLPrintLayouter layouter = (CNMLPrintLayouter) this.owner;
            AppLog.logMessage(3, layouter, "addTemporaryFile", "[add TemporaryFile]" + path);
            layouter.tempFilePaths.add(path);
        }
    }

    /**
     * 一時ファイルリストを削除する。
     */
    public final void clearCreatedFiles() {
        AppLog.logMessage(3, this, "clearCreatedFiles", "clear CreatedFiles");
        // Entries that do not name an existing regular file are not deleted but are still removed
        // from the list.
        if (!this.createdFiles.isEmpty()) {
            for (String path : this.createdFiles) {
                if (path != null) {
                    File file = new File(path);
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                }
            }
            this.createdFiles.clear();
        }

        // The delete result is not checked; the path is reset so getSpoolFilePath returns null,
        // while the same path may remain in the layouter's temporary list.
        if (this.spoolFilePath != null) {
            File file = new File(this.spoolFilePath);
            file.delete();
            this.spoolFilePath = null;
        }
    }

    /**
     * 面付け処理情報が格納されたバッチファイルを作成する
     * @return 処理に成功した場合は0を、失敗した場合は2を返す。
     */
    public final int createSpoolFile() {
        AppLog.logMessage(3, this, "createSpoolFile", "files = " + this.createdFiles.size());
        String dir = this.outputDir;
        int ret = 0;

        // An empty entry list or a null output directory fails with 2 before any file is written.
        if (this.createdFiles.isEmpty() || dir == null) {
            ret = 2;
        } else {
            // 面付け設定情報を書き込む
            String name = PrintSpool.buildFilePath(dir, "spool", "logical", this.sizeType, 0);
            // On a failed write spoolFilePath keeps its previous value and the layouter is not
            // told about the file.
            if (FileUtils.writeLines(this.createdFiles, name, false)) {
                // The file is registered with the layouter before the path is stored here, so the
                // layouter's list includes it even after this paper is cleared.
                addTemporaryFile(name);
                this.spoolFilePath = name;
            } else {
                ret = 2;
            }
        }

        AppLog.logMessage(3, this, "createSpoolFile", "ret = " + ret);
        return ret;
    }

    /**
     * ホワイトスペースをバッチファイルに登録する。
     * @param width 横幅（px）。
     * @param height 高さ（px）。
     * @return 処理に成功した場合は0を、失敗した場合は2を返す。
     */
    public final int addWhiteSpace(int width, int height) {
        int ret = 0;

        AppLog.logMessage(3, this, "createWhiteSpace", "width = " + width + ", height = " + height);

        // Negative sizes fail with 2; a zero width or height succeeds with 0 but records nothing.
        // Otherwise the key from PrintSpool.buildKey is stored among the file paths and written
        // into the spool file like them.
        if (width < 0 || height < 0) {
            ret = 2;
        } else if (width != 0 && height != 0) {
            addCreatedFile(PrintSpool.buildKey(width, height));
        }

        return ret;
    }

    /**
     * 指定した領域をデコードする。
     * @param decoder 元データ。
     * @param left 領域の左端。
     * @param top 領域の上端。
     * @param right 領域の右端。
     * @param bottom 領域の下端。
     * @return ビットマップ、又はnull。
     */
    public static Bitmap decodeRegion(BitmapRegionDecoder decoder, int left, int top, int right, int bottom) {
        Bitmap bmp = null;

        AppLog.logClassCall(2, LogicalPaper.class, "decode", "left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);

        Rect rect = new Rect(left, top, right, bottom);
        try {
            // A null decoder throws NullPointerException inside the try, which is logged like any
            // other non-memory failure, giving null.
            bmp = decoder.decodeRegion(rect, null);
            if (bmp == null) {
                AppLog.logClassMessage(2, LogicalPaper.class, "decode", "decoder.decodeRegion() is null");
            }
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (Throwable e) {
            AppLog.logThrowable(e);
        }

        if (bmp == null) {
            AppLog.logClassMessage(2, LogicalPaper.class, "decode", "bmp is null");
        }

        return bmp;
    }

    /**
     * 縮小率を取得しイメージをデコードする。
     * @param imagePath イメージパス。
     * @param mime MIMEタイプ。
     * @param needShortSize 必要な短辺のサイズ。
     * @param needLongSize 必要な長辺のサイズ。
     * @return ビットマップ、又はnull。
     */
    public static Bitmap decodeScaled(String imagePath, String mime, int needShortSize, int needLongSize) {
        Bitmap bmp = null;

        AppLog.logClassCall(2, LogicalPaper.class, "decode", "imagePath = " + imagePath + ", needShortSize = " + needShortSize + ", needLongSize = " + needLongSize);

        // A non-positive target size skips both decoding passes and returns null.
        if (needShortSize > 0 && needLongSize > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image bounds, so the sample size is chosen before any
            // pixels are allocated.
            options.inJustDecodeBounds = true;

            CNMLUtil.decodeImage(imagePath, options, false, mime);

            int fullWidth = options.outWidth;
            int fullHeight = options.outHeight;

            // For a landscape image the long target is matched to the width: 4000x3000 with
            // needShortSize 500 and needLongSize 700 calls calcInSampleSize(4000, 3000, 700, 500);
            // portrait or square images pair the width with the short size.
            if (fullWidth > fullHeight) {
                options.inSampleSize = CNMLUtil.calcInSampleSize(fullWidth, fullHeight, needLongSize, needShortSize);
            } else {
                options.inSampleSize = CNMLUtil.calcInSampleSize(fullWidth, fullHeight, needShortSize, needLongSize);
            }

            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            try {
                bmp = CNMLUtil.decodeImage(imagePath, options, false, mime);
                if (bmp == null) {
                    AppLog.logClassMessage(2, LogicalPaper.class, "decode", "decodeFile() is null");
                }
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                AppLog.logThrowable(e);
            }
        }

        if (bmp == null) {
            AppLog.logClassCall(9, LogicalPaper.class, "decode", "bmp is null");
        }

        return bmp;
    }

    /**
     * ビットマップの幅を整える。
     * @param srcBmp 幅を整えたいビットマップ。
     * @param peparWidth 変換後の幅
     * @param leftMargin 左マージン。
     * @return ビットマップ、又はnull。
     */
    public static Bitmap padBitmapWidth(Bitmap srcBmp, int peparWidth, int leftMargin) {
        Bitmap bmp = srcBmp;

        AppLog.logClassCall(3, LogicalPaper.class, "draw", "srcBmp = " + srcBmp + ", peparWidth = " + peparWidth + ", leftMargin = " + leftMargin);

        // A null source, non-positive paper width or negative margin returns null.
        if (bmp != null && peparWidth > 0 && leftMargin >= 0) {
            int srcWidth = bmp.getWidth();
            int imageHeight = bmp.getHeight();
            int rightMargin = leftMargin + srcWidth;

            // When widths already match, the source bitmap itself is returned, not a copy, so the
            // caller must not recycle it twice. Otherwise a white bitmap of paper width is made
            // and the source drawn from leftMargin: an 800 px source on 1000 px paper with
            // leftMargin 100 fills columns 100 to 900.
            if (srcWidth != peparWidth) {
                bmp = null;

                try {
                    bmp = CNMLUtil.createBlankBitmap(peparWidth, imageHeight, false);
                    if (bmp == null) {
                        AppLog.logClassMessage(2, LogicalPaper.class, "draw", "createBitmap() is null");
                    }
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (Throwable e) {
                    AppLog.logThrowable(e);
                }

                if (bmp != null) {
                    Canvas canvas = new Canvas(bmp);

                    canvas.drawColor(Color.WHITE);
                    Rect destRect = new Rect(leftMargin, 0, rightMargin, imageHeight);
                    try {
                        // With a null source rect the whole source is drawn into destRect, which
                        // has the source's own width and height, so nothing is stretched; columns
                        // beyond peparWidth are clipped.
                        canvas.drawBitmap(srcBmp, null, destRect, null);
                    } catch (OutOfMemoryError e) {
                        throw e;
                    } catch (Throwable e) {
                        AppLog.logThrowable(e);
                    }
                }
            }

            if (bmp == null) {
                AppLog.logClassMessage(2, LogicalPaper.class, "draw", "bmp is null");
            }

            return bmp;
        }

        return null;
    }

    /**
     * プレビュー画像をキャンバスに描く
     * @param imagePath イメージパス。
     * @param mime MIMEタイプ。
     * @param scaledWidthBase 変換後幅の基準値。
     * @param scaledHeightBase 変換後高さの基準値。
     * @param matrix 変換行列。
     * @param memCanvas Canvas。
     * @return 処理に成功した場合は0を、失敗した場合は2を返す。
     */
    public static int drawScaledBitmap(String imagePath, String mime, int scaledWidthBase, int scaledHeightBase, Matrix matrix, Canvas memCanvas) {
        // ret starts at 2 and becomes 0 only after a successful draw, so a null decode or a
        // non-positive ratio keeps 2.
        int ret = 2;

        if (imagePath == null || scaledWidthBase <= 0 || scaledHeightBase <= 0) {
            ret = 2;
        } else {
            float scale = ImageUtils.getMatrixScale(matrix);

            if (scale <= 0f) {
                ret = 2;
            } else {
                Bitmap bmp1 = null;
                // The matrix scale sets the decode size: bases 1000 and 1500 with scale 0.4 give
                // 400 and 600, swapped when needed so the short size is never larger than the long
                // one.
                int needShortSize = (int)(scale * scaledWidthBase);
                int needLongSize = (int)(scale * scaledHeightBase);
                if (needShortSize > needLongSize) {
                    int tmp = needShortSize;
                    needShortSize = needLongSize;
                    needLongSize = tmp;
                }

                try {
                    bmp1 = decodeScaled(imagePath, mime, needShortSize, needLongSize);
                    if (bmp1 != null) {
                        // 要求したサイズに対する比率
                        float widthScale = (float)bmp1.getWidth() / scaledWidthBase;
                        // The smaller of the two ratios is kept; if the decoder returned 500x750
                        // for a 1000x1500 base, both are 0.5.
                        float heightScale = (float)bmp1.getHeight() / scaledHeightBase;

                        if (widthScale > heightScale) {
                            widthScale = heightScale;
                        }

                        if (widthScale <= 0f) {
                            ret = 2;
                        } else {
                            ret = 0;
                            // The caller's matrix is modified in place: prescaling by 1/ratio, 2
                            // in that example, makes it map the smaller decoded bitmap as if it
                            // were base size.
                            matrix.preScale(1f / widthScale, 1f / widthScale);
                            memCanvas.drawBitmap(bmp1, matrix, null);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    throw e;
                } finally {
                    // The decoded bitmap is recycled in every case, including when an
                    // OutOfMemoryError is rethrown.
                    if (bmp1 != null) {
                        bmp1.recycle();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 拡大・縮小・回転・反転を行う
     * @param srcBmp 変換前Bitmap。
     * @param scaleX 拡大・縮小率。
     * @param degrees 回転角度。
     * @param isMirror 反転。
     * @return 変換後Bitmap、又はnull。
     */
    public static Bitmap transformBitmap(Bitmap srcBmp, float scaleX, int degrees, boolean isMirror) {
        Bitmap bmp = null;

        AppLog.logClassCall(2, LogicalPaper.class, "afine", "srcBmp = " + srcBmp + ", scale = " + scaleX + ", rotate =" + degrees + ", isMirror =" + isMirror);

        if (srcBmp != null) {
            int width = srcBmp.getWidth();
            int heght = srcBmp.getHeight();

            Matrix matrix = new Matrix();
            // Post-concatenation applies rotation first, then the top-to-bottom flip, then the
            // uniform scale, so for degrees 90, isMirror true and scaleX 0.5 a point is rotated,
            // mirrored and halved in that order.
            matrix.postRotate(degrees);
            if (isMirror) {
                matrix.postScale(1f, -1f);
            }
            matrix.postScale(scaleX, scaleX); //Mirror+Rotateにも対応

            try {
                bmp = CNMLUtil.createAffineBitmap(srcBmp, 0, 0, width, heght, matrix, true, false);
                if (bmp == null) {
                    AppLog.logClassMessage(2, LogicalPaper.class, "afine", "createBitmap() is null");
                }
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                AppLog.logThrowable(e);
            }
        }

        if (bmp == null) {
            AppLog.logClassMessage(2, LogicalPaper.class, "afine", "bmp is null");
        }

        return bmp;
    }

    /**
     * ホワイトスペースを整える。Bitmapにキャンパスを作成し、背景をすべて白く塗りつぶす。
     * @param width 横幅。
     * @param height 高さ。
     * @return ビットマップ。
     */
    public static Bitmap createWhiteBitmap(int width, int height) {
        Bitmap bmp = null;

        AppLog.logClassCall(3, CNMLPrintLayouter.class, "createWhiteBitmap", "width = " + width + ", height = " + height);

        // Non-positive sizes skip creation and return null after logging.
        if (width <= 0 || height <= 0) {
        } else {
            try {
                bmp = CNMLUtil.createBlankBitmap(width, height, false);
                if (bmp == null) {
                    AppLog.logClassMessage(2, CNMLPrintLayouter.class, "createWhiteBitmap", "createBitmap() is null");
                }
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                AppLog.logThrowable(e);
            }

            if (bmp != null) {
                Canvas canvas = new Canvas(bmp);

                // The new bitmap is filled white explicitly rather than relying on its initial
                // pixel content.
                canvas.drawColor(Color.WHITE);
            }
        }

        if (bmp == null) {
            AppLog.logClassMessage(2, CNMLPrintLayouter.class, "createWhiteBitmap", "bmp is null");
        }

        return bmp;
    }

    public static final byte[] pngSignature = {(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    public static final int pngSignatureLength = pngSignature.length;
    public static final byte[] ihdrChunk = {(byte)0x49, 0x48, 0x44, 0x52};
    public static final byte[] trnsChunk = {(byte)0x74, 0x52, 0x4E, 0x53};
    public static final byte[] idatChunk = {(byte)0x49, 0x44, 0x41, 0x54};

    /**
     * testOffset以降のバイト配列と、refOffset以降のバイト配列の一致を調べる。
     * @param testData オフセット以降を検査するデータ。
     * @param testOffset 検査開始オフセット位置。
     * @param refData 検査するデータ。
     * @param refOffset 検査開始オフセット位置。
     * @param post 一致数。
     * @return 一致しなかった場合、又は一致数が文字列長より短い場合はfalseを返す。
     */
    public static boolean matchBytes(byte[] testData, int testOffset, byte[] refData, int refOffset, int post) {
        boolean ret = false;

        // All bounds are checked before reading, so an out-of-range offset or count returns false
        // instead of throwing; null arrays still throw NullPointerException. A count of 0 with
        // valid offsets returns true.
        if (testOffset >= 0 && refOffset >= 0 && post >= 0 && testData.length >= testOffset + post && refData.length >= refOffset + post) {
            int count = 0;

            // Matching 4 bytes at testOffset 12 against refData from 0 compares testData[12..15]
            // with refData[0..3], stopping at the first difference.
            for (count = 0; count < post; count++) {
                if (testData[count + testOffset] != refData[count + refOffset]) {
                    break;
                }
            }

            // count reaches post only when no byte differed.
            if (count == post) {
                ret = true;
            }
        }

        return ret;
    }
}

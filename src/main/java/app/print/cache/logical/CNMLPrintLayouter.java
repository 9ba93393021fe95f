/*
 * Turns one physical sheet of an N-up print job into spool data. The sheet is cut into a grid of
 * LogicalPaper tiles, and each source image gets a transform matrix that places it on the sheet.
 * Each tile is then rendered as stacked horizontal bitmap bands written to files. layoutToPrint
 * runs the steps in a fixed order: build tiles, build matrices, render every tile, optionally draw
 * a scaled-down thumbnail of the whole sheet, then write the spool file that lists them. The spool
 * file and thumbnail paths collect in tempFilePaths across calls, and deleteTemporaryFiles removes
 * them when a step fails; results are int codes, 0 for success, 2 for a failed check or step, 5
 * when memory ran out.
 */
package app.print.cache.logical;

import app.file.FileUtils;
import app.image.ImageUtils;
import app.cache.MediaFileUtils;
import app.log.AppLog;
import print.memory.MemoryReporter;
import print.spool.PrintSpool;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;
import jp.co.fenrovex.android.cnml.image.transform.CNMLTransformCoordinater;
import jp.co.fenrovex.android.cnml.image.transform.CNMLTransformInputPageInfo;
import jp.co.fenrovex.android.cnml.image.transform.CNMLTransformOutputPageInfo;

/**
 * nupレイアウトの紙へ印刷データを生成します。
 */
public class CNMLPrintLayouter implements CacheOwner {
    /**
     * Page size and margin in the pixel units of the print bitmaps; the thumbnail geometry is each
     * of these multiplied by thumbnailScale and truncated to int.
     */
    public final int width;
    public final int height;
    public final int margin;
    public final boolean duplexReverse;
    public final int feedDirection;
    public final float thumbnailScale;
    public final String directory;

    /**
     * Both page descriptions share orientation, sizeType, feed direction and N-up orientation;
     * they differ only in scale and in duplexReverse, which the thumbnail one always sets false.
     */
    public final CNMLTransformOutputPageInfo printDataOutputPageInfo;
    public final CNMLTransformOutputPageInfo thumbnailOutputPageInfo;

    /**
     * nupRow is the number of tiles across the width and nupColumn the number down the height:
     * layoutToPrint divides width by nupRow and height by nupColumn, and tile indexes run row by
     * row with nupRow tiles per row.
     */
    public final int nupRow;
    public final int nupColumn;

    /**
     * 生成した画像ファイルのパスのリストです。
     */
    public final ArrayList<String> tempFilePaths = new ArrayList<>();

    /**
     * コンストラクタ
     * @param width 用紙のトンボを含めない横幅
     * @param height 用紙のトンボを含めない高さ
     * @param margin マージン
     * @param duplexReverse プリントデータの制作者から見て裏面が正か、反転か
     * @param feedDirection 給紙方向
     * @param nupInfo 元画像情報
     * @param sizeType LogicalPaperのサイズタイプ
     * @param nupOrientation Nup対象の向き
     * @param scale プリントデータの大きさに対する縮尺
     * @param directory スプールファイルの保存先ディレクトリ
     */
    public CNMLPrintLayouter(int width, int height, int margin, boolean duplexReverse,
                             int feedDirection, int sizeType, int nupOrientation,
                             SparseArray<Object> nupInfo, float scale, String directory) {
        // The orientation for the sheet comes from the single nupInfo passed here, so every page
        // laid out by this instance shares it.
        this.width = width;
        this.height = height;
        this.margin = margin;
        this.duplexReverse = duplexReverse;
        this.feedDirection = feedDirection;
        this.thumbnailScale = scale;
        this.directory = directory;

        String imageFilePath = ImageUtils.getStringValue(nupInfo, 8, null);
        // Without a source path, orientation stays 1, EXIF's value for an unrotated image.
        int orientation = 1;
        if (imageFilePath != null) {
            orientation = MediaFileUtils.getExifOrientation(imageFilePath);
        }
        // Keys 5 and 6 are read as the image width and height, with 0 passed as the fallback; both
        // values feed the two orientation helpers below.
        int imageWidth = ImageUtils.loadImageSize(nupInfo, 5, 0);
        int imageHeight = ImageUtils.loadImageSize(nupInfo, 6, 0);
        int outputPageInfoOrientation =
            CNMLTransformCoordinater.getOutputPageInfoOrientation(imageWidth, imageHeight,
                orientation, sizeType, nupOrientation);
        int noupOrientation = CNMLTransformCoordinater.getNupOrientation(imageWidth,
            imageHeight, orientation);

        // The first rect is the whole page and the second is the area inside the margin on all
        // four sides; width 4960, height 7016 and margin 100 give an inner rect of (100, 100,
        // 4860, 6916).
        this.printDataOutputPageInfo = new CNMLTransformOutputPageInfo(
            new Rect(0, 0, this.width, this.height),
            new Rect(this.margin, this.margin, this.width - this.margin, this.height - this.margin),
            this.duplexReverse, outputPageInfoOrientation, sizeType, this.feedDirection,
            noupOrientation);

        // Every coordinate is multiplied by thumbnailScale before the int cast, so with scale 0.1
        // the example page becomes 496 by 701 with inner rect (10, 10, 486, 691); duplexReverse is
        // passed as false, so the preview ignores that setting.
        this.thumbnailOutputPageInfo = new CNMLTransformOutputPageInfo(new Rect(0, 0,
                (int) (this.width * this.thumbnailScale), (int) (this.height * this.thumbnailScale)),
            new Rect((int) (this.margin * this.thumbnailScale), (int) (this.margin * this.thumbnailScale),
                (int) ((this.width - this.margin) * this.thumbnailScale),
                (int) ((this.height - this.margin) * this.thumbnailScale)),
            false, outputPageInfoOrientation, sizeType, this.feedDirection, noupOrientation);

        // Grid size comes from the same inputs as the page descriptions, so it agrees with the
        // page orientation they use; layoutToPrint rejects a grid with either count at 0 or below.
        this.nupRow = CNMLTransformCoordinater.getNupRow(outputPageInfoOrientation, sizeType, this.feedDirection, noupOrientation);
        this.nupColumn = CNMLTransformCoordinater.getNupColumn(outputPageInfoOrientation, sizeType, this.feedDirection, noupOrientation);

        AppLog.logMessage(3, this, "CNMLPrintLayouter", "[new]:" + "width =" + width + ", height = " + height +
                ", margin = " + margin + ", isDuplexReverse = " + duplexReverse + ", feedDirection = " + feedDirection + ", thumbnailScale = " + scale +
                ", directory = " + directory + ", NupRow = " + this.nupRow + ", NupColumn = " + this.nupColumn +
                ", printDataOutputPageInfo = " + this.printDataOutputPageInfo + ", thumbnailOutputPageInfo = " + this.thumbnailOutputPageInfo);
    }

    /**
     * NupPrintの1物理ページ分のレイアウトを行い、印刷データを出力します。
     * @param nupInfoList 元画像情報のリスト
     * @param physicalPaperNum 処理する物理ページ番号(1スタート)
     * @param printDataDestinationPath 出力ファイル先
     * @param isPreview プレビュー(サムネイル)の印刷データの作成を行うかどうか
     * @return 処理結果
     */
    public int layoutToPrint(List<SparseArray<Object>> nupInfoList, int physicalPaperNum, String printDataDestinationPath, boolean isPreview) {
        // Each call renders one sheet: the list may hold 1 to nupRow*nupColumn image infos, and
        // physicalPaperNum is 1-based. Because tempFilePaths keeps paths from earlier successful
        // calls, a failure here deletes those earlier spool and thumbnail files as well.
        AppLog.logMessage(3, this, "layoutToPrint", "[layout to PrintImage](" + physicalPaperNum + ")");
        // ret starts at 2, so any branch that breaks before setting it reports failure.
        int ret = 2;
        ArrayList<LogicalPaper> logicalPaperList = new ArrayList<>();
        ArrayList<Matrix> rowMatrixList = new ArrayList<>();
        String directory = this.directory;
        String thumbnailTempFilePath;
        int baseLogicalPaperWidth = 0;
        int baseLogicalPaperHeight = 0;
        int paperWiseRemainderW = 0;
        int paperWiseRemainderH = 0;

        // The do/while(false) is a breakable block; a break skips the remaining setup and falls
        // through to the failure cleanup below with ret nonzero.
        do {
            // Bad instance state or bad arguments return 2 at once, after all recorded temporary
            // files are cleared.
            if (this.nupRow <= 0 || this.nupColumn <= 0 ||
                    this.thumbnailScale <= 0.0f || this.width <= 0 ||
                    this.height <= 0 || directory == null) {
                deleteTemporaryFiles();
                AppLog.logMessage(3, this, "layoutToPrint", "private member error!");
                return 2;
            }
            if (nupInfoList.size() <= 0 || nupInfoList.size() > nupRow * nupColumn || physicalPaperNum <= 0) {
                deleteTemporaryFiles();
                AppLog.logMessage(3, this, "layoutToPrint", "argument error!");
                return 2;
            }

            // Integer division leaves a remainder that goes to the last column and row; for width
            // 1001 and nupRow 2, tiles are 500 wide with remainder 1, so the right-hand tiles
            // become 501 wide.
            baseLogicalPaperWidth = this.width / this.nupRow;
            baseLogicalPaperHeight = this.height / this.nupColumn;
            paperWiseRemainderW = this.width - this.nupRow * baseLogicalPaperWidth;
            paperWiseRemainderH = this.height - this.nupColumn * baseLogicalPaperHeight;

            // Tiles must exist before createMatrix, which looks them up by index and stores each
            // image's placement on them.
            ret = createLogicalPaper(logicalPaperList, baseLogicalPaperWidth, baseLogicalPaperHeight, paperWiseRemainderW, paperWiseRemainderH);

            if (ret != 0) {
                break;
            }

            ret = createMatrix(nupInfoList, logicalPaperList, rowMatrixList, physicalPaperNum, baseLogicalPaperWidth, baseLogicalPaperHeight);

        } while (false);

        // Every tile is rendered, including tiles no image landed on; createPrintData turns those
        // into all-white pages. The first failing tile stops the loop.
        if (ret == 0) {
            for (LogicalPaper logicalPaperTemp : logicalPaperList) {
                ret = createPrintData(logicalPaperTemp);
                if (ret != 0) {
                    break;
                }
            }
        }

        // The thumbnail path is built even when no preview is wanted; in that case it is replaced
        // below by the literal "none", which is passed to the spool writer instead.
        thumbnailTempFilePath = PrintSpool.buildFilePath(directory, "thumbnail", null, 0, 0);

        if (ret == 0) {
            // A null thumbnail path with a preview requested fails the sheet with 2.
            if (isPreview) {
                if (thumbnailTempFilePath == null) {
                    ret = 2;
                } else {
                    ret = createThumbnail(nupInfoList, rowMatrixList, thumbnailTempFilePath);
                }
            } else {
                thumbnailTempFilePath = "none";
            }
        }

        if (ret == 0) {
            // The spool file gets the tiles as Paper, the thumbnail path or "none", the page size
            // and the grid; its path is recorded for cleanup only after the write succeeds.
            ret = PrintSpool.writePrintSpoolFile(new ArrayList<Paper>(logicalPaperList), thumbnailTempFilePath, this.width, this.height, this.nupRow, this.nupColumn, printDataDestinationPath);
            if (ret == 0) {
                tempFilePaths.add(printDataDestinationPath);
            }
        }

        // Any failure code removes every recorded file, including a thumbnail written a moment
        // earlier.
        if (ret != 0) {
            deleteTemporaryFiles();
        }

        AppLog.logMessage(3, this,"layoutToPrint", "[physicalNum:" + physicalPaperNum + "]ret = " + ret);
        return ret;
    }

    /**
     * 一時ファイルを削除します。
     */
    public void deleteTemporaryFiles() {
        // Deletes each recorded path, ignoring whether the delete succeeded, then empties the
        // list; with an empty list only the log line runs.
        AppLog.logMessage(3, this, "deleteTemporaryFiles", "delete TemporaryFiles");

        if (!tempFilePaths.isEmpty()) {
            for (String filePath : tempFilePaths) {
                if (filePath != null) {
                    File tempFile = new File(filePath);
                    tempFile.delete();
                }
            }

            tempFilePaths.clear();
        }
    }

    /**
     * プレビュー用のサムネイルを出力します
     * @param nupInfoList 元画像情報のリスト
     * @param rowMatrixList Matrixのリスト
     * @param printDataDestinationPath 出力ファイル先
     * @return 処理結果
     */
    public final int createThumbnail(List<SparseArray<Object>> nupInfoList, ArrayList<Matrix> rowMatrixList, String printDataDestinationPath) {
        // Writes the whole-sheet preview to the given path and records it in tempFilePaths only
        // when the write returns 0.
        AppLog.logMessage(3, this, "createThumbnail", "start");

        int result;

        // A collection is requested and memory is reported before the thumbnail bitmap is
        // allocated.
        System.gc();
        MemoryReporter.reportMemory();
        try {
            Bitmap thumbnailBitmap = createThumbnailBitmap(nupInfoList, rowMatrixList);
            if (thumbnailBitmap != null) {
                result = PrintSpool.writeBitmap(thumbnailBitmap, printDataDestinationPath);
                if (result == 0) {
                    tempFilePaths.add(printDataDestinationPath);
                }
                // The bitmap is recycled whether or not the write succeeded; only the file
                // outlives this method.
                thumbnailBitmap.recycle();
            } else {
                result = 2;
            }
        } catch (OutOfMemoryError e) {
            result = 5;
            AppLog.logThrowable(e);
        }

        return result;
    }

    /**
     * サムネイルのBitmapを生成します
     * @param nupInfoList 元画像情報のリスト
     * @param rowMatrixList Matrixのリスト
     * @return サムネイルのBitmap
     */
    public final Bitmap createThumbnailBitmap(List<SparseArray<Object>> nupInfoList, ArrayList<Matrix> rowMatrixList) {
        // Draws every image onto one white bitmap of the scaled page size. Each image uses its
        // thumbnail matrix, which already maps it into whole-page thumbnail coordinates, so no
        // per-tile offset is applied.
        AppLog.logMessage(3, this, "createThumbnailBitmap", "start");

        int ret = 2;
        Bitmap thumbnail = null;

        // The two lists are matched by index, so a length mismatch means some image has no matrix
        // and null is returned at once.
        if (nupInfoList.size() != rowMatrixList.size()) {
            return null;
        }

        // Width 4960 with scale 0.1 gives a 496-pixel-wide thumbnail; the cast truncates any
        // fraction.
        int outputWidth = (int) (this.width * this.thumbnailScale);
        int outputHeight = (int) (this.height * this.thumbnailScale);

        try {
            thumbnail = LogicalPaper.createWhiteBitmap(outputWidth, outputHeight);
            if (thumbnail != null) {
                Canvas canvas = new Canvas(thumbnail);
                ret = 0;

                for (int i = 0, nupInfoCount = nupInfoList.size(); i < nupInfoCount; i++) {
                    SparseArray<Object> nupInfo = nupInfoList.get(i);
                    Matrix rowMatrix = rowMatrixList.get(i);

                    // A null entry in either list stops drawing with 2, and the partly drawn
                    // bitmap is recycled below.
                    if (nupInfo == null || rowMatrix == null) {
                        ret = 2;
                        break;
                    }
                    int sourceWidth = ImageUtils.loadImageSize(nupInfo, 5, 0);
                    int sourceHeight = ImageUtils.loadImageSize(nupInfo, 6, 0);
                    String sourcePath = ImageUtils.getStringValue(nupInfo, 8, null);
                    String thumbnailDir = ImageUtils.getStringValue(nupInfo, 3, null);

                    // Key 3 is passed to drawScaledBitmap with the path; createMatrix reads the
                    // same key and stores it in imageMime.
                    ret = LogicalPaper.drawScaledBitmap(sourcePath, thumbnailDir, sourceWidth, sourceHeight, rowMatrix, canvas);
                    if (ret != 0) {
                        break;
                    }
                }
            } else {
                ret = 2;
            }
        } catch (OutOfMemoryError ofmr) {
            AppLog.logThrowable(ofmr);
            throw ofmr;
        }

        // On any failure the bitmap is released and null returned, so callers get either a fully
        // drawn thumbnail or none.
        if (ret != 0 && thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
        }

        AppLog.logMessage(3, this, "createThumbnailBitmap", "thumbnail = " + thumbnail);
        return thumbnail;
    }

    /**
     * 各プリントサイズごとの集合体のLogicalPaperを作成します
     * @param logicalPaperList LogicalPaperのリスト
     * @param baseLogicalPaperWidth レイアウトを行う論理用紙の各タイルあたりの幅
     * @param baseLogicalPaperHeight レイアウトを行う論理用紙の各タイルあたりの高さ
     * @param paperWiseRemainderW タイリング時の論理用紙横幅の余り
     * @param paperWiseRemainderH タイリング時の論理用紙縦幅の余り
     * @return 処理結果
     */
    private int createLogicalPaper(ArrayList<LogicalPaper> logicalPaperList, int baseLogicalPaperWidth,
                                   int baseLogicalPaperHeight, int paperWiseRemainderW,
                                   int paperWiseRemainderH) {
        // Builds nupRow*nupColumn tiles in row-major order, with index i in column i % nupRow and
        // row i / nupRow; getLogicalPaperSizeType later returns this same index. For a 2 by 2 grid
        // on a 1001 by 1403 page, base tiles are 500 by 701 with remainders 1 and 1, so tile 0 is
        // 500x701, tile 1 is 501x701, tile 2 is 500x702 and tile 3 is 501x702.
        int ret = 2;
        if (baseLogicalPaperWidth > 0 && baseLogicalPaperHeight > 0) {
            // The list is cleared first so a reused list never keeps tiles from an earlier layout.
            logicalPaperList.clear();
            for (int i = 0; i < this.nupRow * this.nupColumn; i++) {
                int sizeType = i;
                int logicalPaperWidth = baseLogicalPaperWidth;
                int logicalPaperHeight = baseLogicalPaperHeight;

                if (this.nupRow > 0) {
                    sizeType %= this.nupRow;
                }
                // The pre-increment turns the 0-based column into a 1-based count, so the test
                // matches only the last column; the row test below works the same way.
                if (++sizeType == this.nupRow) {
                    logicalPaperWidth += paperWiseRemainderW;
                }

                if (this.nupRow > 0) {
                    sizeType = i / this.nupRow;
                } else {
                    sizeType = i;
                }
                if (++sizeType == this.nupColumn) {
                    logicalPaperHeight += paperWiseRemainderH;
                }
                LogicalPaper logicalPaperTemp = new LogicalPaper(logicalPaperWidth, logicalPaperHeight, i, this.directory, this);
                logicalPaperList.add(logicalPaperTemp);
            }
            // Success requires exactly one tile per grid cell.
            if (logicalPaperList.size() == this.nupRow * this.nupColumn) {
                ret = 0;
            }
            AppLog.logMessage(3, this, "createLogicalPaper", "ret = " + ret);
        }
        return ret;
    }

    /**
     * Matrixのリストを作成します
     * @param nupInfoList 元画像情報のリスト
     * @param logicalPaperList LogicalPaperのリスト
     * @param rowMatrixList Matrixのリスト
     * @param physicalPaperNum 処理する物理ページ(1スタート)
     * @param baseLogicalPaperWidth レイアウトを行う論理用紙の各タイルあたりの幅
     * @param baseLogicalPaperHeight レイアウトを行う論理用紙の各タイルあたりの高さ
     * @return 処理結果
     */
    private int createMatrix(List<SparseArray<Object>> nupInfoList,
                             ArrayList<LogicalPaper> logicalPaperList,
                             ArrayList<Matrix> rowMatrixList, int physicalPaperNum,
                             int baseLogicalPaperWidth, int baseLogicalPaperHeight) {
        // For each image, computes its print matrix on the full page, finds the tile it lands in,
        // shifts the matrix into that tile's own coordinates and stores it with the image details
        // on the tile. A separate untranslated thumbnail matrix is appended to rowMatrixList at
        // the image's index. A missing, unreadable or unplaceable image stops the loop with 2.
        int ret = 2;
        String sourcePath;
        SparseArray<Object> nupInfo;
        int logicalPaperNum;
        int sourceWidth;
        int sourceHeight;
        int sourceFileType;
        int exifOrientation;
        Matrix matrix;
        String corruptedImageFilePath;
        Matrix thumbnailMatrix;
        LogicalPaper targetLogicalPaper;

        do {
            // The method checks on its own for a list larger than the grid, a tile list of the
            // wrong size, non-positive tile sizes and a non-positive sheet number.
            if (nupInfoList.size() > this.nupRow * this.nupColumn || logicalPaperList.size() != this.nupRow * this.nupColumn || baseLogicalPaperWidth <= 0 || baseLogicalPaperHeight <= 0 || physicalPaperNum <= 0) {
                ret = 2;
                break;
            } else {
                int nupInfoListSize = nupInfoList.size();

                // rowMatrixList is rebuilt from empty so its indexes line up with nupInfoList for
                // createThumbnailBitmap.
                rowMatrixList.clear();
                int j = 0;
                while (true) {
                    if (j >= nupInfoListSize) {
                        ret = 0;
                        break;
                    }
                    // Logical page numbers count across sheets from 1: with a 2 by 2 grid, image
                    // j=1 on sheet 3 is page (3-1)*4 + 1 + 1 = 10. That number is passed to
                    // getTransformMatrix with the image.
                    logicalPaperNum = ((physicalPaperNum - 1) * this.nupRow * this.nupColumn) + j + 1;
                    nupInfo = nupInfoList.get(j);
                    if (nupInfo != null) {
                        sourcePath = ImageUtils.getStringValue(nupInfo, 8, null);
                        if (sourcePath != null) {
                            File file = new File(sourcePath);
                            // The source must be an existing, readable regular file before any
                            // size or EXIF read.
                            if (!file.isFile() || !file.canRead()) {
                                ret = 2;
                                break;
                            }
                            sourceWidth = ImageUtils.loadImageSize(nupInfo, 5, 0);
                            sourceHeight = ImageUtils.loadImageSize(nupInfo, 6, 0);
                            sourceFileType = FileUtils.detectTypeFromPath(sourcePath);
                            exifOrientation = MediaFileUtils.getExifOrientation(sourcePath);
                            // The key 3 value is kept as imageMime on the tile and passed with the
                            // path whenever that image is later drawn or decoded.
                            corruptedImageFilePath = ImageUtils.getStringOrNull(nupInfo, 3);
                            matrix = getTransformMatrix(sourceWidth, sourceHeight, exifOrientation, logicalPaperNum, false);
                            if (matrix != null) {
                                int xParam = 0;
                                int yParam = 0;
                                // The tile is chosen from where the matrix puts the image's
                                // top-left corner, not from the list position j.
                                int logicalPaperSizeType = getLogicalPaperSizeType(sourceWidth,
                                    sourceHeight, this.nupRow, this.nupColumn,
                                    baseLogicalPaperWidth, baseLogicalPaperHeight, matrix);
                                // An index outside the grid, including -1 for failure, stops the
                                // loop with 2.
                                if (logicalPaperSizeType >= 0 && logicalPaperSizeType < this.nupRow * this.nupColumn) {
                                    if (this.nupRow > 0) {
                                        xParam = logicalPaperSizeType % this.nupRow;
                                    } else {
                                        xParam = logicalPaperSizeType;
                                    }
                                    if (this.nupRow > 0) {
                                        yParam = logicalPaperSizeType / this.nupRow;
                                    } else {
                                        yParam = logicalPaperSizeType;
                                    }
                                    // Subtracting the tile origin makes the matrix tile-local: for
                                    // tile 3 in a 2 by 2 grid of 500 by 701 tiles, xParam 1 and
                                    // yParam 1 shift the image by (-500, -701).
                                    matrix.postTranslate(xParam * -1 * baseLogicalPaperWidth, yParam * -1 * baseLogicalPaperHeight);

                                    // If two images map to the same tile, the later one overwrites
                                    // the earlier one's fields.
                                    targetLogicalPaper = logicalPaperList.get(logicalPaperSizeType);
                                    if (targetLogicalPaper != null) {
                                        targetLogicalPaper.imagePath = sourcePath;
                                        targetLogicalPaper.imageWidth = sourceWidth;
                                        targetLogicalPaper.imageHeight = sourceHeight;
                                        targetLogicalPaper.imageFileType = sourceFileType;
                                        targetLogicalPaper.imageMatrix = matrix;
                                        targetLogicalPaper.imageMime = corruptedImageFilePath;
                                        AppLog.logMessage(3, targetLogicalPaper, "setLayoutInfo",
                                                "[" + targetLogicalPaper.sizeType + "]: mImageFilePath = " + targetLogicalPaper.imagePath
                                                + ", mImageWidth = " + targetLogicalPaper.imageWidth
                                                + ", mImageHeight = " + targetLogicalPaper.imageHeight
                                                + ", mImageFileType = " + targetLogicalPaper.imageFileType
                                                + ", mMatrix = " + targetLogicalPaper.imageMatrix);
                                        // The thumbnail matrix comes from the scaled page
                                        // description and is left untranslated, because the
                                        // thumbnail is drawn on one canvas covering the whole
                                        // sheet.
                                        thumbnailMatrix = getTransformMatrix(sourceWidth, sourceHeight, exifOrientation, logicalPaperNum, true);
                                        if (thumbnailMatrix != null) {
                                            rowMatrixList.add(thumbnailMatrix);
                                        } else {
                                            ret = 2;
                                            break;
                                        }
                                    } else {
                                        ret = 2;
                                        break;
                                    }
                                } else {
                                    ret = 2;
                                    break;
                                }
                            } else {
                                ret = 2;
                                break;
                            }
                        } else {
                            ret = 2;
                            break;
                        }
                    } else {
                        ret = 2;
                        break;
                    }
                    j++;
                }
                AppLog.logMessage(3, this, "createMatrix", "ret = " + ret);
            }
        } while (false);

        return ret;
    }

    /**
     * LogicalPaperの印刷データを作成します
     * @param logicalPaper 対象のLogicalPaper
     * @return 処理結果
     */
    private int createPrintData(LogicalPaper logicalPaper) {
        // Renders one tile as a vertical stack: a white strip of topMargin rows, the image rows,
        // then white down to logicalHeight, with each part listed on the tile before
        // createSpoolFile. The image rows come from one full draw when that works; otherwise files
        // of type 100 or 102 are decoded region by region.
        int ret;
        AppLog.logMessage(3, logicalPaper, "createPrintData", "[" + logicalPaper.sizeType + "]start");
        logicalPaper.clearCreatedFiles();
        if (logicalPaper.outputDir == null || logicalPaper.imageWidth < 0 || logicalPaper.imageHeight < 0
                || logicalPaper.sizeType < 0) {
            AppLog.logMessage(3, logicalPaper, "createPrintData", "private member error!");
            return 2;
        }

        // A collection is requested and memory is reported before the band bitmaps are allocated.
        System.gc();
        MemoryReporter.reportMemory();
        Matrix matrix = logicalPaper.imageMatrix;
        String resultMessage;
        // A tile with no image, a zero size or no matrix goes to the else branch and becomes a
        // single white area the size of the whole tile.
        if (logicalPaper.imagePath != null && logicalPaper.imageWidth != 0 && logicalPaper.imageHeight != 0
                && matrix != null) {
            float scale = ImageUtils.getMatrixScale(matrix);
            // Android matrix values are row-major: indexes 0 and 4 are the x and y scales, 1 and 3
            // the x and y skews.
            float[] values = new float[9];
            matrix.getValues(values);

            // rotation and mirroring are read from the signs of the scale and skew entries
            int rotate;
            // For a pure 90-degree rotation the values start [0, -1, ..., 1, 0], so values[1] is
            // negative and rotate becomes 90; a 270-degree rotation flips both skew signs and
            // lands in the values[1] > 0 case.
            if (values[0] > 0.0F) {
                rotate = 0;
            } else if (values[0] < 0.0F) {
                rotate = 180;
            } else if (values[1] < 0.0F) {
                rotate = 90;
            } else if (values[1] > 0.0F) {
                rotate = 270;
            } else {
                rotate = 0;
            }
            boolean isMirror;
            // Mirroring is a sign that differs from the pure rotation: with rotate 0 a negative y
            // scale means flipped. In the 90-degree example values[3] is 1, so isMirror is false.
            if (values[0] > 0.0F) {
                isMirror = values[4] < 0.0F;
            } else if (values[0] < 0.0F) {
                isMirror = values[4] > 0.0F;
            } else if (values[1] < 0.0F) {
                isMirror = values[3] < 0.0F;
            } else {
                isMirror = values[1] > 0.0F && values[3] > 0.0F;
            }

            // The mapped bounds place the image inside the tile: top is the white rows above it,
            // left is the white columns before it, and height is the rows it covers; with no
            // bounds all three are 0.
            RectF bounds = ImageUtils.mapRectBounds(matrix, logicalPaper.imageWidth, logicalPaper.imageHeight);
            int topMargin = bounds != null ? (int) bounds.top : 0;
            int leftMargin = bounds != null ? (int) bounds.left : 0;
            int height = bounds != null ? (int) bounds.height() : 0;

            AppLog.logMessage(2, logicalPaper, "createPrintData", "fileType = " + logicalPaper.imageFileType
                    + ", pepar = (" + logicalPaper.logicalWidth + ", " + logicalPaper.logicalHeight
                    + "), image = (" + logicalPaper.imageWidth + ", " + logicalPaper.imageHeight
                    + "), rotate = " + rotate + ", isMirror = " + isMirror + ", scale = " + scale
                    + ", height = " + height + ", topMargin = " + topMargin + ", leftMargin = " + leftMargin);

            // The top white strip is added first; top counts the tile rows already listed and
            // becomes topMargin on success.
            ret = logicalPaper.addWhiteSpace(logicalPaper.logicalWidth, topMargin);
            int top = ret == 0 ? topMargin : 0;

            if (ret == 0) {
                AppLog.logMessage(3, logicalPaper, "createPrintDataUnusedDecoder", "unused decoder");
                // First attempt: draw the whole transformed image into one band as wide as the
                // tile and as tall as the image.
                if (topMargin >= 0 && height >= 0 && logicalPaper.outputDir != null) {
                    String bandPath = PrintSpool.buildFilePath(logicalPaper.outputDir, null, "logical",
                            logicalPaper.sizeType, top);
                    Bitmap bitmap = null;
                    try {
                        bitmap = LogicalPaper.createWhiteBitmap(logicalPaper.logicalWidth, height);
                        if (bitmap != null) {
                            // The band draws with a copy so logicalPaper.imageMatrix keeps its tile
                            // coordinates. The shift by topMargin puts the image's top at row 0 of
                            // the band bitmap.
                            Matrix bandMatrix = new Matrix(logicalPaper.imageMatrix);
                            bandMatrix.postTranslate(0.0F, topMargin * -1);
                            Canvas canvas = new Canvas(bitmap);
                            ret = LogicalPaper.drawScaledBitmap(logicalPaper.imagePath,
                                    logicalPaper.imageMime, logicalPaper.imageWidth,
                                    logicalPaper.imageHeight, bandMatrix, canvas);
                            if (ret == 0) {
                                ret = PrintSpool.writeBitmap(bitmap, bandPath);
                            }
                            // The band is listed on the tile by key and file. top then advances by
                            // its height, and that change is what keeps the decoder path below
                            // from running.
                            if (ret == 0) {
                                String printData = PrintSpool.joinKey(999, bitmap.getWidth(),
                                        bitmap.getHeight(), 0, 0, bandPath);
                                top += bitmap.getHeight();
                                logicalPaper.addCreatedFile(printData);
                                logicalPaper.addTemporaryFile(bandPath);
                            }
                        } else {
                            ret = 2;
                        }
                    } catch (OutOfMemoryError e) {
                        AppLog.logThrowable(e);
                        ret = 5;
                    } finally {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                    AppLog.logMessage(3, logicalPaper, "createPrintDataUnusedDecoder", "ret = " + ret
                            + ", topMargin = " + topMargin + ", height = " + height + ", top = " + top);
                } else {
                    ret = 2;
                }

                // nothing was drawn without the decoder: decode the image band by band instead
                int fileType = logicalPaper.imageFileType;
                // The band fallback runs only for file types 100 and 102, and only when the first
                // attempt added no rows; for other types a failed first attempt keeps its error
                // code.
                if ((fileType == 100 || fileType == 102) && top == topMargin) {
                    AppLog.logMessage(3, logicalPaper, "createPrintDataUsedDecoder", "used decoder");
                    // Besides the type, the band path needs a positive scale and an output
                    // directory; without them the tile fails with 2.
                    if (!(scale <= 0.0F) && rotate % 90 == 0 && (fileType == 100 || fileType == 102)
                            && logicalPaper.outputDir != null) {
                        String targetPath = logicalPaper.imagePath;
                        int targetWidth = logicalPaper.imageWidth;
                        int targetHeight = logicalPaper.imageHeight;
                        String spreadPath = PrintSpool.buildFilePath(logicalPaper.outputDir, "spread", "logical",
                                logicalPaper.sizeType, 0);
                        // Scales above 8 are split: the image is first enlarged by a whole factor,
                        // and the rest is applied per band. Scale 20 gives Math.round(2.5) = 3, so
                        // the copy is three times larger and targetScale becomes 20 / 3, about
                        // 6.67; any scale up to 8 keeps spreadScale at 1.
                        int spreadScale = scale > 8.0F ? Math.round(scale / 8.0F) : 1;
                        // Alpha is probed only for type 102 when no enlargement is planned; an
                        // enlargement already goes through removeAlphaAndSpread, which draws onto
                        // opaque white.
                        boolean containsAlpha = logicalPaper.imageFileType == 102 && spreadScale == 1
                                && hasAlpha(targetPath);

                        float targetScale;
                        // With no enlargement and no alpha, the original file is decoded directly.
                        // Otherwise spreadImage writes a flattened, possibly enlarged copy, and
                        // its size and path replace the originals for decoding.
                        if (spreadScale <= 1 && !containsAlpha) {
                            ret = 0;
                            targetScale = scale;
                        } else {
                            ret = spreadImage(logicalPaper, spreadScale, spreadPath);
                            if (ret == 0) {
                                targetWidth *= spreadScale;
                                logicalPaper.addTemporaryFile(spreadPath);
                                targetPath = spreadPath;
                                targetHeight *= spreadScale;
                            }
                            // targetScale is set even if spreadImage failed; the nonzero ret then
                            // skips the decoding below.
                            targetScale = scale / spreadScale;
                        }

                        if (ret == 0) {
                            // A null decoder sets 2, but the code below still runs and the loop
                            // guard skips decoding.
                            BitmapRegionDecoder decoder = CNMLUtil.createBitmapRegionDecoder(targetPath, false, null);
                            if (decoder == null) {
                                ret = 2;
                            }
                            int bandWidth;
                            int bandEnd;
                            // bandEnd is the source extent walked band by band, and bandWidth is
                            // the extent each band spans: rows for 0 and 180 degrees, columns for
                            // 90 and 270, since those rotations turn source columns into output
                            // rows.
                            if (rotate % 180 == 0) {
                                bandWidth = targetWidth;
                                bandEnd = targetHeight;
                            } else {
                                bandEnd = targetWidth;
                                bandWidth = targetHeight;
                            }
                            int bandHeight;
                            // Band thickness is in source pixels. When shrinking it is 256 lines,
                            // unless a line is 8000 pixels or more; then a band holds about
                            // 2,048,000 pixels, so 10000-pixel lines give 204. When enlarging it
                            // is 256 / targetScale, so each band still yields about 256 output
                            // rows; targetScale 4 gives 64.
                            if (targetScale < 1.0F) {
                                if (bandWidth < 8000) {
                                    bandHeight = 256;
                                } else {
                                    bandHeight = Math.max(2048000 / bandWidth, 1);
                                }
                            } else {
                                bandHeight = Math.max((int) (256.0F / targetScale), 1);
                            }
                            AppLog.logMessage(3, logicalPaper, "createPrintDataUsedDecoder",
                                    "[Used Decoder]:targetPath = " + targetPath + ", targetScale = " + targetScale
                                    + ", targetWidth = " + targetWidth + ", targetHeight = " + targetHeight
                                    + ", bandWidth = " + bandWidth + ", bandHeight = " + bandHeight
                                    + ", bandEnd = " + bandEnd);

                            // The loop runs only with a decoder, and only when one band yields at
                            // least one output row after scaling.
                            if (decoder != null && (int) (bandHeight * targetScale) > 0) {
                                ArrayList<String> printDataList = new ArrayList<>();
                                ArrayList<String> bandPathList = new ArrayList<>();
                                // bandTotalHeight counts output rows written so far; each band
                                // file is named by its row offset in the tile, top +
                                // bandTotalHeight.
                                int bandTotalHeight = 0;
                                int left = 0;
                                int regionTop = 0;
                                int right = targetWidth;
                                int bottom = targetHeight;
                                // Each step takes the next bandHeight source lines, and the end it
                                // starts from depends on rotation and mirroring. With rotate 0, no
                                // mirror, a 1000-row source and bandHeight 256, the bands are rows
                                // 0-256, 256-512, 512-768 and 768-1000; with mirror the first band
                                // is 744-1000 and the last 0-232.
                                for (int position = 0; position < bandEnd; position += bandHeight) {
                                    // Rotations 0 and 180 move regionTop and bottom while left and
                                    // right keep the full width; 90 and the final branch, 270,
                                    // move left and right while the rows stay full height.
                                    if (rotate == 0) {
                                        if (isMirror) {
                                            bottom = targetHeight - position;
                                            regionTop = Math.max(0, bottom - bandHeight);
                                        } else {
                                            bottom = Math.min(targetHeight, position + bandHeight);
                                            regionTop = position;
                                        }
                                    } else if (rotate == 90) {
                                        if (isMirror) {
                                            right = targetWidth - position;
                                            left = Math.max(0, right - bandHeight);
                                        } else {
                                            right = Math.min(targetWidth, position + bandHeight);
                                            left = position;
                                        }
                                    } else if (rotate == 180) {
                                        if (!isMirror) {
                                            bottom = targetHeight - position;
                                            regionTop = Math.max(0, bottom - bandHeight);
                                        } else {
                                            bottom = Math.min(targetHeight, position + bandHeight);
                                            regionTop = position;
                                        }
                                    } else if (!isMirror) {
                                        right = targetWidth - position;
                                        left = Math.max(0, right - bandHeight);
                                    } else {
                                        right = Math.min(targetWidth, position + bandHeight);
                                        left = position;
                                    }

                                    String bandPath = PrintSpool.buildFilePath(logicalPaper.outputDir, null, "logical",
                                            logicalPaper.sizeType, top + bandTotalHeight);
                                    Bitmap bandBitmap = null;
                                    try {
                                        try {
                                            // Each region is decoded, transformed with
                                            // targetScale, rotate and isMirror, then passed to
                                            // padBitmapWidth with the tile width and leftMargin;
                                            // the inner catch only logs before rethrowing to the
                                            // outer handlers.
                                            bandBitmap = LogicalPaper.padBitmapWidth(
                                                    LogicalPaper.transformBitmap(
                                                            LogicalPaper.decodeRegion(decoder, left, regionTop, right, bottom),
                                                            targetScale, rotate, isMirror),
                                                    logicalPaper.logicalWidth, leftMargin);
                                        } catch (Throwable e) {
                                            AppLog.logThrowable(e);
                                            throw e;
                                        }
                                        // A null band writes nothing and leaves ret unchanged, so
                                        // the loop moves on to the next region.
                                        if (bandBitmap != null) {
                                            ret = PrintSpool.writeBitmap(bandBitmap, bandPath);
                                            if (ret == 0) {
                                                printDataList.add(PrintSpool.joinKey(999,
                                                        bandBitmap.getWidth(), bandBitmap.getHeight(), 0, 0, bandPath));
                                                bandPathList.add(bandPath);
                                                bandTotalHeight += bandBitmap.getHeight();
                                            }
                                        }
                                    } catch (OutOfMemoryError e) {
                                        // OutOfMemoryError gives 5 and any other failure 2; either
                                        // one ends the loop after the finally releases the band
                                        // bitmap.
                                        AppLog.logThrowable(e);
                                        ret = 5;
                                    } catch (Throwable e) {
                                        AppLog.logThrowable(e);
                                        ret = 2;
                                    } finally {
                                        if (bandBitmap != null) {
                                            bandBitmap.recycle();
                                        }
                                    }
                                    if (ret != 0) {
                                        break;
                                    }
                                }

                                // Bands are registered with the tile only after all of them
                                // succeed, so a failure leaves no partial image listed; the band
                                // files written so far are deleted instead.
                                if (ret == 0) {
                                    for (String bandPath : bandPathList) {
                                        logicalPaper.addTemporaryFile(bandPath);
                                    }
                                    for (String printData : printDataList) {
                                        logicalPaper.addCreatedFile(printData);
                                    }
                                    top += bandTotalHeight;
                                } else {
                                    for (String bandPath : bandPathList) {
                                        if (bandPath != null) {
                                            new File(bandPath).delete();
                                        }
                                    }
                                }
                            }
                            // The decoder is released whether the loop ran, failed or was skipped.
                            if (decoder != null) {
                                decoder.recycle();
                            }
                            AppLog.logMessage(3, logicalPaper, "createPrintDataUsedDecoder", "ret = " + ret
                                    + ", scale = " + scale + ", rotate = " + rotate + ", isMirror = " + isMirror
                                    + ", top = " + top);
                        }
                    } else {
                        ret = 2;
                    }
                }
            }

            if (ret == 0) {
                // The bottom white strip fills the remaining rows: logicalHeight 1000, topMargin
                // 100 and 600 image rows leave top at 700 and a 300-row strip.
                ret = logicalPaper.addWhiteSpace(logicalPaper.logicalWidth, logicalPaper.logicalHeight - top);
            }
            if (ret == 0) {
                // The tile's spool file is made only after every strip and band is listed; on any
                // failure the listed entries are cleared.
                ret = logicalPaper.createSpoolFile();
            }
            if (ret != 0) {
                logicalPaper.clearCreatedFiles();
            }
            resultMessage = "[" + logicalPaper.sizeType + "]ret = " + ret;
        } else {
            AppLog.logMessage(3, logicalPaper, "createPrintData", "create white logical paper!");
            // Empty tile: one white area the size of the full tile.
            ret = logicalPaper.addWhiteSpace(logicalPaper.logicalWidth, logicalPaper.logicalHeight);
            if (ret == 0) {
                ret = logicalPaper.createSpoolFile();
            }
            if (ret != 0) {
                logicalPaper.clearCreatedFiles();
            }
            resultMessage = "ret = " + ret;
        }
        AppLog.logMessage(3, logicalPaper, "createPrintData", resultMessage);
        return ret;
    }

    /**
     * 画像を拡大し、アルファを除いた一時ファイルを出力します
     * @param logicalPaper 対象のLogicalPaper
     * @param spreadScale 拡大率
     * @param spreadPath 出力ファイル先
     * @return 処理結果
     */
    private int spreadImage(LogicalPaper logicalPaper, int spreadScale, String spreadPath) {
        // Writes the flattened, enlarged bitmap to spreadPath and frees it. Returns 2 when the
        // scale or path is unusable or no bitmap could be made, otherwise the write's own code.
        int ret;
        AppLog.logMessage(3, logicalPaper, "spreadImage", "spreadScale = " + spreadScale + ", tempPath = " + spreadPath);
        if (spreadScale > 0 && spreadPath != null) {
            Bitmap bitmap = removeAlphaAndSpread(logicalPaper.imagePath, logicalPaper.imageMime,
                    spreadScale);
            if (bitmap != null) {
                ret = PrintSpool.writeBitmap(bitmap, spreadPath);
                bitmap.recycle();
            } else {
                ret = 2;
            }
            AppLog.logMessage(3, logicalPaper, "spreadImage", "ret = " + ret);
        } else {
            ret = 2;
        }
        return ret;
    }

    /**
     * 画像を白背景に描画し、指定の倍率で拡大したBitmapを生成します
     * @param imageFilePath 画像パス
     * @param corruptedImageFilePath 画像デコード時に渡すパス
     * @param spreadScale 拡大率
     * @return 生成したBitmap
     */
    private static Bitmap removeAlphaAndSpread(String imageFilePath, String corruptedImageFilePath, int spreadScale) {
        // Decodes the whole image, draws it on a same-size opaque bitmap filled with white, then
        // scales that by spreadScale into a new bitmap. Any Throwable, out-of-memory included, is
        // logged and yields null.
        AppLog.logClassMessage(3, LogicalPaper.class, "removeAlphaAndSpred", null);
        Bitmap bitmap = null;
        if (imageFilePath != null && spreadScale > 0) {
            try {
                Bitmap source = CNMLUtil.decodeImage(imageFilePath, null, false, corruptedImageFilePath);
                if (source != null) {
                    int width = source.getWidth();
                    int height = source.getHeight();
                    Matrix matrix = new Matrix();
                    float scale = spreadScale;
                    matrix.postScale(scale, scale);
                    bitmap = CNMLUtil.createBlankBitmap(width, height, false);
                    if (bitmap != null) {
                        Canvas canvas = new Canvas(bitmap);
                        // Opaque white, so drawing the source over it drops any transparency.
                        canvas.drawColor(Color.WHITE);
                        canvas.drawBitmap(source, 0.0F, 0.0F, null);
                    }
                    // The intermediate bitmap is recycled only when createAffineBitmap returned a
                    // different object, so the bitmap handed back has not already been freed.
                    if (spreadScale >= 1) {
                        Bitmap spread = CNMLUtil.createAffineBitmap(bitmap, 0, 0, width, height, matrix, false, false);
                        if (bitmap != null && spread != bitmap) {
                            bitmap.recycle();
                        }
                        bitmap = spread;
                    }
                    // source is freed once drawn, and the caller owns the returned bitmap and must
                    // recycle it.
                    source.recycle();
                } else {
                    bitmap = null;
                }
            } catch (Throwable e) {
                AppLog.logThrowable(e);
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }

    /**
     * 画像ファイルが透過情報を持つかどうかを、ヘッダーと透過チャンクから判定します
     * @param imageFilePath 画像パス
     * @return 透過情報を持つかどうか
     */
    private static boolean hasAlpha(String imageFilePath) {
        // Walks the file in PNG chunk layout: signature, then IHDR, then chunks made of a 4-byte
        // big-endian length, a 4-byte type, the data and a 4-byte CRC, until tRNS or IDAT. On any
        // open or read failure the error is logged and the answer so far is returned, false unless
        // alpha was already seen.
        AppLog.logClassMessage(3, LogicalPaper.class, "hasAlpha", null);
        boolean hasAlpha = false;
        if (imageFilePath != null) {
            FileInputStream stream = null;
            try {
                byte[] buffer = new byte[256];
                stream = new FileInputStream(new File(imageFilePath));
                int signatureLength = LogicalPaper.pngSignatureLength;
                // A short read or a signature other than LogicalPaper.pngSignature means the
                // file counts as having no alpha.
                boolean invalid = stream.read(buffer, 0, signatureLength) != signatureLength
                        || !LogicalPaper.matchBytes(buffer, 0, LogicalPaper.pngSignature, 0, signatureLength);
                if (!invalid) {
                    // The 25 bytes are the IHDR chunk: length (0-3), type (4-7), 13 data bytes and
                    // the CRC. buffer[17] is data byte 9, the color type, and its bit of value 4
                    // marks an alpha channel (types 4 and 6).
                    if (stream.read(buffer, 0, 25) != 25
                            || !LogicalPaper.matchBytes(buffer, 4, LogicalPaper.ihdrChunk, 0, 4)) {
                        invalid = true;
                    } else if ((buffer[17] & 4) > 0) {
                        // the color type of the header declares an alpha channel
                        hasAlpha = true;
                    }
                }
                if (!invalid && !hasAlpha) {
                    // Color types without the alpha bit can still be transparent through a tRNS
                    // chunk, so chunks are scanned until one is found or image data begins.
                    while (stream.read(buffer, 0, 8) == 8) {
                        // Length bytes 00 00 01 0D give 1*256 + 13 = 269.
                        long chunkLength = (buffer[0] & 0xff) * 256 * 256 * 256 + (buffer[1] & 0xff) * 256 * 256
                                + (buffer[2] & 0xff) * 256 + (buffer[3] & 0xff);
                        // Only the chunk's own data bytes are checked: index + totalRead <
                        // chunkLength stops at the end of the chunk even when a read runs past it.
                        if (LogicalPaper.matchBytes(buffer, 4, LogicalPaper.trnsChunk, 0, 4)) {
                            // any entry that is not fully opaque means transparency
                            long totalRead = 0L;
                            int read = 8;
                            while (totalRead < chunkLength && read > 0 && !hasAlpha) {
                                read = stream.read(buffer, 0, 256);
                                if (read > 0) {
                                    for (int index = 0; index + totalRead < chunkLength && index < read; index++) {
                                        // Java bytes are signed, so -1 is 0xFF, a fully opaque
                                        // entry, and any other value counts as transparency. The
                                        // scan stops after the tRNS chunk either way.
                                        if (buffer[index] != -1) {
                                            hasAlpha = true;
                                            break;
                                        }
                                    }
                                    totalRead += (long) read;
                                }
                            }
                            break;
                        }
                        // tRNS has to appear before IDAT, so reaching image data ends the scan
                        // with no alpha found.
                        if (LogicalPaper.matchBytes(buffer, 4, LogicalPaper.idatChunk, 0, 4)) {
                            break;
                        }
                        // Skips the data and its 4-byte CRC to land on the next chunk header; a
                        // short skip ends the scan.
                        long skipLength = chunkLength + 4L;
                        if (stream.skip(skipLength) != skipLength) {
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                AppLog.logClassMessage(9, LogicalPaper.class, "hasAlpha", e.getLocalizedMessage());
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        AppLog.logClassMessage(9, LogicalPaper.class, "hasAlpha", e.getLocalizedMessage());
                    }
                }
            }
        }
        return hasAlpha;
    }

    /**
     * 論理サムネイル情報からMatrix情報を取得します
     * @param width 画像横幅
     * @param height 画像高さ
     * @param orientation 画像Orientation
     * @param logicalPaperNum 対象の論理ページ番号(1スタート)
     * @param isPreview サムネイル生成に必要な情報かどうか
     * @return 取得したMatrix情報
     */
    public final Matrix getTransformMatrix(int width, int height, int orientation, int logicalPaperNum, boolean isPreview) {
        // Returns null for a non-positive size or page number. With isPreview true the matrix maps
        // into the thumbnail page, otherwise into the full-size print page; either way the
        // coordinates cover the whole sheet, not a tile.
        if (width <= 0 || height <= 0 || logicalPaperNum <= 0) {
            return null;
        }

        // The input page is the whole image, with an orientation derived from width and height,
        // the EXIF orientation and the 1-based logical page number.
        CNMLTransformInputPageInfo inputPageInfo = new CNMLTransformInputPageInfo(
                new Rect(0, 0, width, height),
                CNMLTransformCoordinater.getInputOrientation(width, height),
                orientation, logicalPaperNum);

        CNMLTransformOutputPageInfo outputPageInfo = isPreview ? this.thumbnailOutputPageInfo : this.printDataOutputPageInfo;
        Matrix matrix = CNMLTransformCoordinater.getNUpRenderTransform(inputPageInfo, outputPageInfo);
        AppLog.logMessage(3, this, "getTransformMatrix", "logicalPaperNum = " + logicalPaperNum + ", isPreview = " + isPreview + ", matrix = " + matrix);
        return matrix;
    }

    /**
     * logicalPaperのsizeTypeを取得
     * @param imageWidth PrintImageの横幅
     * @param imageHeight PrintImageの高さ
     * @param nupRow ページ番号が増える方向(行)のnup数
     * @param nupColumn ページ番号が増える方向(列)のnup数
     * @param logicalPaperWidth LogicalPaperの横幅
     * @param logicalPaperHeight LogicalPaperの高さ
     * @param matrix PrintImage 論理サムネイル(2/1:logicalPaper)
     * @return LogicalPaperのsizeType(取得できない場合は-1)
     */
    private int getLogicalPaperSizeType(int imageWidth, int imageHeight,
                                        int nupRow, int nupColumn,
                                        int logicalPaperWidth, int logicalPaperHeight,
                                        Matrix matrix) {
        // Returns -1 for any non-positive size or grid count, or when no bounds can be mapped; the
        // caller rejects an index outside the grid.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return -1;
        }
        if (nupRow <= 0 || nupColumn <= 0) {
            return -1;
        }
        if (logicalPaperWidth <= 0 || logicalPaperHeight <= 0) {
            return -1;
        }
        int sizeType = -1;

        RectF mappedRect = ImageUtils.mapRectBounds(matrix, imageWidth, imageHeight);
        if (mappedRect != null) {
            // The tile is the cell holding the image's top-left corner, nudged by one pixel so a
            // corner just short of an edge counts as the next tile: left 499.5 with 500-wide tiles
            // gives 500.5 / 500 = 1. The index is row * nupRow + column, which matches
            // createLogicalPaper.
            int x1 = (int) (((mappedRect.left + 1.0f) / logicalPaperWidth));
            int y1 = (int) (((mappedRect.top + 1.0f) / logicalPaperHeight));
            sizeType = (y1 * nupRow) + x1;
        }

        return sizeType;
    }
}

package print.spool;

import app.print.cache.logical.Paper;

/**
 * Paper holding one spool image path and its pixel size; the getters return the fields unchanged.
 */
public final class ThumbnailInfo implements Paper {

    /* プリントプレビューデータファイルパス */
    public final String path;
    /* ピクセル数 (Width) */
    public final int width;
    /* ピクセル数 (Height) */
    public final int height;

    /**
     * コンストラクタ
     *
     * @param path   String プリントプレビューデータファイルパス
     * @param width  int ピクセル数 (Width)
     * @param height int ピクセル数 (Height)
     */
    public ThumbnailInfo(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    @Override
    public String getSpoolFilePath() {
        return path;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}

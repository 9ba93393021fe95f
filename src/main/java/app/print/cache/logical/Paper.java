package app.print.cache.logical;

/**
 * 出力用紙インターフェース。
 */
public interface Paper {
    /**
     * 紙の幅を取得する。
     * @return 紙の幅(px)。
     */
    public int getWidth();

    /**
     * 紙の高さを取得する。
     * @return 紙の高さ(px)。
     */
    public int getHeight();

    /**
     * 面付け情報のバッチファイルパスを取得する。
     * @return 面付け情報のバッチファイルパス、又はnullを返す。
     */
    public String getSpoolFilePath();

}

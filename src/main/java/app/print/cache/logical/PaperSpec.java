package app.print.cache.logical;

/**
 * 出力用紙スペック。
 */
public class PaperSpec {
}

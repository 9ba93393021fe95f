package app.print.cache.logical;

/**
 * キャッシュファイルオーナーインターフェース。
 */
public interface CacheOwner {

}

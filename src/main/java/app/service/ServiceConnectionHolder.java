package app.service;

/**
 * Service間共通のCndeServiceConnectionを管理するシングルトンクラスです。
 *
 */
public class ServiceConnectionHolder {

    /** シングルトンインスタンス */
    public static CndeServiceConnection connection = null;

}

package jp.co.fenrovex.android.cnml.print.device.type.setting;

import app.device.jobattr.JobAttributes;

import java.util.Locale;

/**
 * プリント機能 設定値の印刷用紙サイズの定義.
 *
 */
public final class CNMLPrintSettingPageSizeType {
    /** 用紙サイズ定義： 印刷設定値：A6.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String A6 = "A6";

    /** 用紙サイズ定義： 印刷設定値：A5.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String A5 = "A5";

    /** 用紙サイズ定義： 印刷設定値：A4.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String A4 = "A4";

    /** 用紙サイズ定義： 印刷設定値：A3.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String A3 = "A3";

    /** 用紙サイズ定義： 印刷設定値：B5.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String B5 = "B5";

    /** 用紙サイズ定義： 印刷設定値：B4.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String B4 = "B4";

    /** 用紙サイズ定義： 印刷設定値：Postcard.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String POSTCARD = "Postcard";

    /** 用紙サイズ定義： 印刷設定値：cardstock46.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String KG = "cardstock46";

    /** 用紙サイズ定義： 印刷設定値：Legal.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String LEGAL = "Legal";

    /** 用紙サイズ定義： 印刷設定値：Letter.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String LETTER = "Letter";

    /** 用紙サイズ定義： 印刷設定値：Ledger.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String LEDGER = "Ledger";

    /** 用紙サイズ定義： 印刷設定値：5x7.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String INCH_5x7 = "5x7";

    /** 用紙サイズ定義： 印刷設定値：11x17.
     * CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
     */
    public static final String LEDGER_11x17 = "11x17";

    /** 向け先： JP(日本).
     */
    private static final int DESTINATION_JP = 0;

    /** 向け先： US(北米).
     */
    private static final int DESTINATION_US = 1;

    /** 向け先： EU(ヨーロッパ).
     */
    private static final int DESTINATION_EU = 2;

    /** コンストラクタ. */
    private CNMLPrintSettingPageSizeType() {
    }

    /**
     * プリント機能 設定値の印刷用紙サイズの定義.<br>
     * プリント機能のPageSizeテーブルから、現在のLocaleの設定を
     * 基に用紙サイズのデフォルト値を取得する。
     * @return 用紙サイズ（ユーザ定義値）
     */
    public static String getDefault() {
        // "PageSize"のテーブルのIDを取得.
        int id = JobAttributes.getId("PageSize");

        // 地域コードを取得.
        Locale locale = Locale.getDefault();
        // Only the country part of the default locale reaches the native lookup, so two locales
        // with the same region but different languages get the same default.
        String country = locale.getCountry();

        // デフォルト値を取得して返却.
        return nativeCnopSettingGetDefaultValue(id, country);
    }

    /**
     * ネイティブ値の文字列をユーザ定義値に変換する.
     * @param nativeValue ネイティブ値の文字列
     * @return ユーザ定義値
     */
    public static String nativeToValue(String nativeValue) {
        // 基本的にネイティブ値：ユーザ定義値は1：1対応しているので、
        // ネイティブ値をそのまま返す.
        return nativeValue;
    }

    /**
     * ユーザ定義値の文字列をネイティブ値に変換する.
     * @param value ユーザ定義値
     * @return ネイティブ値の文字列
     */
    public static String valueToNative(String value) {
        // 基本的にネイティブ値：ユーザ定義値は1：1対応しているので、
        // ユーザ定義値をそのまま返す.
        return value;
    }

    /**
     * JNI処理: プリント機能 設定値の印刷用紙サイズのデフォルト値を取得する.
     * @param attributeId 属性ID
     * @param country 国コード
     * @return ネイティブ値の文字列
     */
    private static native String nativeCnopSettingGetDefaultValue(int attributeId, String country);

    /** ネイティブライブラリのロード. */
    static {
        // The String constants above are compile-time constants and are inlined, so reading them
        // never runs this block; only a method call does. If the library cannot be loaded, the
        // class fails to initialise and every later call fails. Another class loading the same
        // library name in the same class loader leaves it loaded once.
        System.loadLibrary("mprint");
    }
}

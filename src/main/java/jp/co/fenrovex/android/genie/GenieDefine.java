package jp.co.fenrovex.android.genie;

import java.util.EnumMap;

/**
 * 定数、パラメーター説明を定義する。
 *
 */
public final class GenieDefine {

    /** エラーコード(正常終了). */
    public static final int GENIE_SUCCESS = 0x00000000;

    /** エラーコード(XPI Geometrical Error). */
    public static final int GENIE_ERROR_XPI_GEOMETRICAL = 0x00010000;

    /** エラーコード(XPI Syntax Error). */
    public static final int GENIE_ERROR_XPI_SYNTAX                 =  0x00020000;

    /** Fatal Error: Input file not found. */
    public static final int GENIE_ERROR_INPUTFILE_NOT_FOUND = 0x01000000;
    /** Fatal Error: Output directory not found. */
    public static final int GENIE_ERROR_OUTPUTDIR_NOT_FOUND = 0x02000000;
    /** Fatal Error Code: Creating Output file fail. */
    public static final int GENIE_ERROR_CREATING_OUTPUTFILE_FAIL = 0x03000000;
    /** Fatal Error Code: Writting Output file fail. */
    public static final int GENIE_ERROR_WRITE_OUTPUTFILE_FAIL = 0x04000000;
    /** Fatal Error Code: No Memory. */
    public static final int GENIE_ERROR_NO_MEMORY = 0x05000000;
    /** Fatal Error Code: Invalid parameter. */
    public static final int GENIE_ERROR_INVALID_PARAMETER = 0x06000000;
    /** Fatal Error: Unsupported File Type error. */
    public static final int GENIE_ERROR_UNSUPPORTED_FILETYPE = 0x09000000;

    /** Fatal Error Code: Invalid Setting Params. */
    public static final int GENIE_ERROR_INVALID_SETTING_PARAMS = 0x07000000;

    /** Fatal Error Code: IO exception occured. */
    public static final int GENIE_ERROR_IO_EXCEPTION = 0x0a000000;

    /** Fatal Error Code: Security exception occured. */
    public static final int GENIE_ERROR_SECURITY_EXCEPTION = 0x0b000000;

    /** Fatal Error Code: Exception occured. */
    public static final int GENIE_ERROR_EXCEPTION_OCCURED = 0x0d000000;

    /** Fatal Error Code: Callback failed. */
    public static final int GENIE_ERROR_CALLBACK_FAILED = 0x0c000000;

    /** Fatal Error Code: Rendering failed. */
    public static final int GENIE_ERROR_RENDERING_FAILED = 0x08000000;
    /** Fatal Error Code: Aborted by user. */
    public static final int GENIE_ABORT_BY_USER = 0x10000000;

    /** XPI missing-reference. */
    public static final int GENIE_ERROR_XPI_MISSING_REFERENCE = 0x00030000;

    /** XPI Scripting Used. */
    public static final int GENIE_ERROR_XPI_SCRIPTING_USED = 0x00040000;

    /** XPI Unsupported Compression Filters. */
    public static final int GENIE_ERROR_XPI_UNSUPPORTED_COMPRESSION = 0x00060000;

    /**
     * PDFのファイルタイプ.
     */
    public static final String FILE_TYPE_PDF = "PDF";

    /**
     * Notification kinds. Their numbers do not follow the rendering sequence: the stripe-image
     * value 0x28 lies between page start 0x20 and page finish 0x30. Compare them with equality,
     * not with ranges.
     */
    public static final int GENIE_NOTIFY_DOCUMENT_START = 0x10;
    public static final int GENIE_NOTIFY_DOCUMENT_FINISH = 0x40;
    public static final int GENIE_NOTIFY_PAGE_START = 0x20;
    public static final int GENIE_NOTIFY_PAGE_FINISH = 0x30;
    public static final int GENIE_NOTIFY_UPDATE_PROGRESS = 0x50;
    public static final int GENIE_NOTIFY_SEND_STRIPE_IMAGE = 0x28;
    /**
     * These three hex literals exceed Integer.MAX_VALUE, so they are negative ints. A test such as
     * "greater than zero" will not match them.
     */
    public static final int GENIE_NOTIFY_ERROR = 0xe0000000;
    public static final int GENIE_NOTIFY_FATAL = 0xf0000000;
    public static final int GENIE_NOTIFY_WARNING = 0xd0000000;

    /** XPI Unsupported Feature. */
    public static final int GENIE_ERROR_XPI_UNSUPPORTED_FEATURE = 0x00050000;

    /** UDI Drawing Fatal Error. */
    public static final int GENIE_ERROR_XPI_UDI_DRAWING_FATAL = 0x00070000;

    /**
     * Index values that OutputFormatUtil hands to the native renderer as the outputFormat
     * argument. They are written out rather than taken from ordinals, so reordering OutputFormat
     * does not change what native receives. Changing a number here does.
     */
    private static final int IDX_OUTPUT_JPEG_YCbCr_888   = 0;
    private static final int IDX_OUTPUT_JPEG_GRAY_8   = 1;
    private static final int IDX_OUTPUT_RAW_RGB_888        = 2;
    private static final int IDX_OUTPUT_RAW_BGR_888        = 3;
    private static final int IDX_OUTPUT_RAW_GRAY_8       = 4;

    /**
     * 警告コード.
     */
    public enum Warning {
        /**
         * Font Substitution 標準フォントへの置換ありを報告.
         */
        WARNING_FONT_SUBSTITUTION,
        /**
         * Impossible Character Encoding
         * エンコードが取得できなかった場合を報告
         */
        WARNING_IMPOSSIBLE_CHARACTER_ENCODING,
        /**
         * CharacterMissing フォントに存在しないグリフの描画要求がある場合を報告
         */
        WARNING_CHARACTER_MISSING;

    }

    /**
     * 180度回転時の回転対象ページ指定.
     */
    public enum OutputRotation180 {
        /** 常に、元の画像を維持する. */
        ROTATION_180_NONE,
        /** 偶数ページのみ180度回転。 */
        ROTATION_180_EVEN_PAGE,
        /** 奇数ページのみ180度回転。 */
        ROTATION_180_ODD_PAGE,
        /** 全ページ180度回転。 */
        ROTATION_180_ALL_PAGE

    }


    /**
     * NUPオーダーを指定.
     */
    public enum NupOrder {
        /** 2UP: 上から下へ。 */
        ORDER_2UP_TOP_TO_BOTTOM,
        /** 2UP: 下から上へ。 */
        ORDER_2UP_BOTTOM_TO_TOP,
        /** 2UP: 右から左へ。 */
        ORDER_2UP_RIGHT_TO_LEFT,
        /** 2UP: 左から右へ。 */
        ORDER_2UP_LEFT_TO_RIGHT,
        /** NUP: 左上から右方向へ。 */
        ORDER_NUP_LEFTTOP_TO_RIGHT,
        /** NUP: 左上から下方向へ。 */
        ORDER_NUP_LEFTTOP_TO_BOTTOM,
        /** NUP: 右上から左方向へ。 */
        ORDER_NUP_RIGHTTOP_TO_LEFT,
        /** NUP: 右上から下方向へ。 */
        ORDER_NUP_RIGHTTOP_TO_BOTTOM
    }


    /**
     * 出力画像の向き.
     */
    public enum OutputOrientation {
        /** 縦向きで出力 */
        ORIENTATION_PORTRAIT,
        /** 横向きで出力 */
        ORIENTATION_LANDSCAPE,
        /** 入力ファイルの向きにあわせて出力 */
        ORIENTATION_SAME_AS_INPUT
    }


    /**
     * 出力データの形式.
     */
    public enum OutputFormat {
        /** JPEG形式出力：カラーのとき。出力時のColor Spaceは“YCbCr”が指定される。 */
        OUTPUT_JPEG_YCbCr_888,
        /** JPEG形式出力：白黒のとき（グレー出力） */
        OUTPUT_JPEG_GRAY_8,
        /**
         * RAW形式(RGB)で出力.
         */
        OUTPUT_RAW_RGB_888,
        /**
         * RAW形式(BGR)で出力.
         */
        OUTPUT_RAW_BGR_888,
        /** RAW形式出力：白黒のとき（グレー出力）. */
        OUTPUT_RAW_GRAY_8;
    }

    /**
     * OutputFormatとインデックス値の対応を扱うユーティリティクラス.
     */
    public static class OutputFormatUtil {

        /**
         * Every OutputFormat constant must have an entry here. enumOf calls equals on each lookup
         * result and would throw NullPointerException for a constant left out. GenieRender also
         * unboxes the result of get() into an int.
         */
        private static EnumMap<OutputFormat, Integer> outputFormatMap;
        static {
            outputFormatMap = new EnumMap<>(OutputFormat.class);
            outputFormatMap.put(OutputFormat.OUTPUT_JPEG_YCbCr_888, IDX_OUTPUT_JPEG_YCbCr_888);
            outputFormatMap.put(OutputFormat.OUTPUT_JPEG_GRAY_8, IDX_OUTPUT_JPEG_GRAY_8);
            outputFormatMap.put(OutputFormat.OUTPUT_RAW_RGB_888, IDX_OUTPUT_RAW_RGB_888);
            outputFormatMap.put(OutputFormat.OUTPUT_RAW_BGR_888, IDX_OUTPUT_RAW_BGR_888);
            outputFormatMap.put(OutputFormat.OUTPUT_RAW_GRAY_8, IDX_OUTPUT_RAW_GRAY_8);
        }

        /**
         * Lets a caller test an index before calling enumOf, which throws for any index not in the
         * map.
         */
        public static boolean containsValue(Integer index) {
            return outputFormatMap.containsValue(index);
        }
        /**
         * Scans in declaration order and returns the first match. With five distinct indices, at
         * most one constant can match. A null or unknown index ends in IllegalArgumentException;
         * this method never returns null.
         */
        public static OutputFormat enumOf(Integer index) {
            for (OutputFormat format : OutputFormat.values()) {
                if (outputFormatMap.get(format).equals(index)) {
                    return format;
                }
            }
            throw new IllegalArgumentException("Input Value not found in OutputFormat.");
        }
        /**
         * Returns null for a null format, because EnumMap.get accepts a null key without throwing.
         */
        public static Integer get(OutputFormat format) {
            return outputFormatMap.get(format);
        }
    }


    /**
     * 指定した@c OutputFormat のタイプがJPEG形式での出力かを判定する.
     * @param mOutputFormat 判定対象の出力形式
     * @return "OUTPUT_JPEG" ファイル形式のとき trueを返す。
     */
    public static boolean isOutputJpeg(final OutputFormat mOutputFormat) {
        // A null format throws NullPointerException at the switch. The default branch covers
        // constants added later, which count as neither JPEG nor raw until they are listed here.
        boolean result = false;
        switch (mOutputFormat) {
            case OUTPUT_JPEG_YCbCr_888:
            case OUTPUT_JPEG_GRAY_8:
                result = true;
                break;
            case OUTPUT_RAW_RGB_888:
            case OUTPUT_RAW_BGR_888:
            case OUTPUT_RAW_GRAY_8:
                result = false;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * 指定した@c OutputFormat のタイプがRaw形式での画像出力かを判定する.
     * @param mOutputFormat 判定対象の出力形式
     * @return "OUTPUT_RAW" ファイル形式のとき trueを返す。
     */
    public static boolean isOutputRaw(final OutputFormat mOutputFormat) {
        // Mirrors isOutputJpeg: for every current constant, exactly one of the two methods returns
        // true. A null format throws NullPointerException at the switch.
        boolean ret = false;
        switch (mOutputFormat) {
            case OUTPUT_JPEG_YCbCr_888:
            case OUTPUT_JPEG_GRAY_8:
                ret = false;
                break;
            case OUTPUT_RAW_RGB_888:
            case OUTPUT_RAW_BGR_888:
            case OUTPUT_RAW_GRAY_8:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

}

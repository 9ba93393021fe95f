/*
 * Checks Android TextViews for text that runs past its visible area, is ellipsized, or falls
 * outside an enclosing group's visible area, and records each finding as one CSV or TXT line.
 * loadConfig has to run first: it reads or creates textCheckConfig.ini in a textCheck folder under
 * the external cache dir, sets the static flags through parseLine, picks the error and rect list
 * paths, and builds localizeKeyPatterns from the string resources of the given R class. The check
 * methods walk a view tree depth-first, build lines with buildCsvLine or buildWarning according to
 * resultFormat, and add them to a list the caller owns through addUnique. All state is static, so
 * one load applies to every caller until loadConfig runs again.
 */
package app.logcat.time;

import app.image.ImageUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cache.CharsetLocale;
import app.cache.StorageDirs;

import app.log.AppLog;

import app.file.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 文字切れ判定クラス。
 *
 */

public class TextChecker {
    /** タイムスタンプのフォーマット */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    /** ローカライズキーのパターン一覧 */
    public static final HashMap<String, String> localizeKeyPatterns = new HashMap<String, String>();

    /** 文字切れチェック有効フラグ */
    public static boolean textCheckEnabled = true;
    /** 結果のログ出力有効フラグ */
    public static boolean outputResultLog = true;
    /** 結果のファイル出力有効フラグ */
    public static boolean outputResultFile = true;
    /** チェックしたTextViewの出力有効フラグ */
    public static boolean outputCheckedTextView = true;
    /** 結果出力形式 */
    public static int resultFormat = ResultFormat.CSV;
    /** はみ出しチェック有効フラグ */
    public static boolean checkProtrusionEnabled = true;
    /** 消失チェック有効フラグ */
    public static boolean checkVanishingEnabled = false;
    /** 干渉チェック有効フラグ */
    public static boolean checkOverlappingEnabled = false;
    /** 省略チェック有効フラグ */
    public static boolean checkEllipsisEnabled = true;

    /** エラーリストファイルパス */
    public static String errorListPath = null;
    /** TextViewの座標矩形一覧ファイルパス */
    public static String rectListPath = null;

    /** 終了時結果出力ファイル削除有効フラグ */
    public static boolean terminateRemoveResultFile = false;

    /**
     * 結果出力形式
     */
    private interface ResultFormat {
        /** CSV形式 */
        public static final int CSV = 0;
        /** TXT形式 */
        public static final int TXT = 1;
    }

    /**
     * 設定情報を読み込み、結果出力ファイルとローカライズキーパターン一覧を準備します。<br>
     *
     */
    public static void loadConfig(Class<?> R, Context context) {
        // The pattern map is cleared before any early return, so a failed load leaves no patterns
        // from an earlier call. The flags and the two paths are not reset here and keep whatever
        // the defaults or a previous call gave them.
        localizeKeyPatterns.clear();
        if (context == null) {
            return;
        }
        // Results go in a "textCheck" folder below the external cache dir. If that path is null or
        // the folder can't be made, cacheDirPath becomes null and the method returns without
        // reading any config or setting any path.
        String cacheDirPath = StorageDirs.getExternalCacheDirPath(context);
        if (cacheDirPath != null) {
            cacheDirPath = new StringBuilder(cacheDirPath).append(File.separator).append("textCheck").toString();
            if (!StorageDirs.ensureDirectory(cacheDirPath)) {
                cacheDirPath = null;
            }
        }
        if (cacheDirPath == null) {
            return;
        }

        File configFile = null;
        String configPath = null;
        BufferedReader reader = null;
        // The file is parsed line by line before the textCheckEnabled test and before the output
        // names are chosen from resultFormat, so both of those see the values from the file. Keys
        // that are absent from the file keep their current value.
        configFile = new File(
                configPath = new StringBuilder(cacheDirPath)
                        .append(File.separator)
                        .append("textCheckConfig.ini")
                        .toString()
        );
        // An entry with this name that is not a readable file is passed over silently, and the
        // current flags stay in force.
        if (configFile.exists()) {
            if (configFile.isFile() && configFile.canRead()) {
                try {
                    reader = new BufferedReader(
                            new FileReader(configFile)
                    );
                    String line;
                    // Any throwable while reading is logged and ends the loop. Lines already
                    // parsed keep their effect on the flags.
                    while ((line = reader.readLine()) != null) {
                        parseLine(line);
                    }
                } catch (Throwable e) {
                    AppLog.logThrowable(e);
                } finally {
                    // Closing in finally releases the reader after a read failure too; a failing
                    // close is only logged.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            AppLog.logThrowable(e);
                        }
                    }
                }
            }
        } else {
            // デフォルト設定情報ファイルを作成
            if (configPath != null) {
                // The default file carries the same values as the field defaults, so a first run
                // behaves the same as later runs that read it. Every explanatory line goes through
                // commentLine, and its leading ";" makes parseLine skip it on the next load. The
                // new file is not parsed in this call.
                ArrayList<String> writeLines = new ArrayList<String>();
                writeLines.add(commentLine("**********************************************"));
                writeLines.add(commentLine("File Name: textCheckConfig.ini"));
                writeLines.add(commentLine("Function : 文字切れチェック機能の設定ファイル."));
                writeLines.add(commentLine("Note :"));
                writeLines.add(commentLine("  ・\"[設定項目]=[設定値]\"の書式で記述すること."));
                writeLines.add(commentLine("  ・コメントは\";\"以下に書く."));
                writeLines.add(commentLine("  ・\"=\"の前後及び行の先頭、末尾に半角スペース・Tab不可."));
                writeLines.add(commentLine("**********************************************"));
                writeLines.add("");
                writeLines.add(commentLine("[text_check_enable]文字切れチェック有効設定."));
                writeLines.add(commentLine("0:無効, 1:有効."));
                writeLines.add("text_check_enable=1");
                writeLines.add("");
                writeLines.add(commentLine("[output_result_log]結果のログ出力設定."));
                writeLines.add(commentLine("0:無効, 1:有効."));
                writeLines.add(commentLine("ただし、text_check_enableが有効でないと結果はログ出力されない."));
                writeLines.add("output_result_log=1");
                writeLines.add("");
                writeLines.add(commentLine("[output_result_file]結果のファイル出力設定."));
                writeLines.add(commentLine("0:無効, 1:有効."));
                writeLines.add(commentLine("ただし、text_check_enableが有効でないと結果はファイル出力されない."));
                writeLines.add("output_result_file=1");
                writeLines.add("");
                writeLines.add(commentLine("[output_checked_textview]チェックしたTextViewの出力設定."));
                writeLines.add(commentLine("0:無効, 1:有効."));
                writeLines.add(commentLine(
                        "ただし、text_check_enableが有効かつ、" +
                                "output_result_logまたはoutput_result_fileが有効でないとチェックしたTextViewは出力されない."
                )
                );
                writeLines.add("output_checked_textview=1");
                writeLines.add("");
                writeLines.add(commentLine("[output_result_format]結果出力形式設定."));
                writeLines.add(commentLine("csv:CSV形式, txt:TXT形式."));
                writeLines.add(commentLine(
                        "ただし、text_check_enableが有効かつ、" +
                                "output_result_logまたはoutput_result_fileが有効でないと結果は出力されない."
                )
                );
                writeLines.add("output_result_format=csv");
                writeLines.add("");
                writeLines.add(commentLine("[terminate_remove_result_file]結果出力ファイルの終了時削除設定."));
                writeLines.add(commentLine(
                        "0:終了時に結果出力ファイルを削除しない, 1:終了時に結果出力ファイルを削除する."
                )
                );
                writeLines.add("terminate_remove_result_file=0");
                writeLines.add("");
                writeLines.add(commentLine("[check_protrusion_enable]はみ出しチェック有効設定."));
                writeLines.add(commentLine("0:無効, 1:有効."));
                writeLines.add(commentLine(
                        "ただし、text_check_enableが有効かつ、" +
                                "output_result_logまたはoutput_result_fileが有効でないとはみ出しチェックは実施されない."
                )
                );
                writeLines.add("check_protrusion_enable=1");
                writeLines.add("");
                writeLines.add(commentLine("[check_vanishing_enable]消失チェック有効設定."));
                writeLines.add(commentLine("0:無効, 1:有効."));
                writeLines.add(commentLine(
                        "ただし、text_check_enableが有効かつ、" +
                                "output_result_logまたはoutput_result_fileが有効でないと消失チェックは実施されない."
                )
                );
                writeLines.add("check_vanishing_enable=0");
                writeLines.add("");
                writeLines.add(commentLine("[check_overlapping_enable]干渉チェック有効設定."));
                writeLines.add(commentLine("0:無効, 1:有効."));
                writeLines.add(commentLine(
                        "ただし、text_check_enableが有効かつ、" +
                                "output_result_logまたはoutput_result_fileが有効でないと干渉チェックは実施されない."
                )
                );
                writeLines.add("check_overlapping_enable=0");
                writeLines.add("");
                writeLines.add(commentLine("[check_ellipsis_enable]省略チェック有効設定."));
                writeLines.add(commentLine("0:無効, 1:有効."));
                writeLines.add(commentLine(
                        "ただし、text_check_enableが有効かつ、" +
                                "output_result_logまたはoutput_result_fileが有効でないと省略チェックは実施されない."
                )
                );
                writeLines.add("check_ellipsis_enable=1");
                writeLines.add("");
                FileUtils.writeLines(writeLines, configPath, false);
            }
            // The message is logged after the write attempt, and nothing here checks whether the
            // file was actually created.
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "initialize",
                    "create default configuration file : " + configPath
            );
        }

        // 文字切れチェックが無効なら以降の処理は行わない
        if (!textCheckEnabled) {
            // With checking off, errorListPath, rectListPath and the now-empty pattern map are
            // left as they are, and no result file is prepared.
            return;
        }

        // The name has the form ErrorList_<locale>_<14 timestamp digits>.<ext>; for example,
        // locale id 2 gives "ErrorList_ja_…csv". An id outside 1 to 11 gives "unknown", and a
        // resultFormat other than CSV or TXT gives no extension.
        errorListPath = new StringBuilder(cacheDirPath).append(File.separator).append(
                new StringBuilder().append("ErrorList_").append(toLocale(CharsetLocale.getCharsetId())).append("_").append(
                        timestampFormat.format(System.currentTimeMillis())
                ).append(
                        isCsvFormat() ? ".csv" : isTxtFormat() ? ".txt" : ""
                ).toString()
        ).toString();

        // The timestamp has one-second resolution, so two loads in the same second pick the same
        // name. Deleting any existing file makes each load start a fresh list.
        File existsFile = new File(errorListPath);
        if (existsFile.exists()) {
            existsFile.delete();
        }

        // This name has no timestamp, so the same RectList file is reused by every load and grows
        // through writeProtrusionList's appends.
        String fileName = "RectList" + (
                isCsvFormat() ? ".csv" : isTxtFormat() ? ".txt" : ""
        );
        rectListPath = new StringBuilder().append(cacheDirPath).append(File.separator).append(fileName).toString();
        File rectListFile = new File(rectListPath);
        if (outputResultFile) {
            if (isCsvFormat()) {
                // The append flag comes from whether the rect list file exists, not the error list
                // file, which was deleted just above.
                boolean isAppend = rectListFile.exists();

                // エラーリストにヘッダー行を書き込む
                ArrayList<String> writeLines = new ArrayList<String>();
                // The header lists the 15 columns in the order buildCsvLine writes them.
                // writeProtrusionList relies on these positions: 2 is MessageID, 4 FontSize, 5
                // AreaWidth and 6 AreaHeight. TXT output gets no header.
                writeLines.add(
                        "\"DialogTitle\"," +
                                "\"ControlID\"," +
                                "\"MessageID\"," +
                                "\"Message\"," +
                                "\"FontSize\"," +
                                "\"AreaWidth\"," +
                                "\"AreaHeight\"," +
                                "\"TextWidth\"," +
                                "\"TextHeight\"," +
                                "\"EllipsisCount\"," +
                                "\"rate(Width)\"," +
                                "\"rate(Height)\"," +
                                "\"DateTime\"," +
                                "\"LayoutParams(Width)\"," +
                                "\"LayoutParams(Height)\""
                );
                SimpleDateFormat dateFormat = TimestampFormat.dateFormat;
                FileUtils.writeLines(writeLines, errorListPath, isAppend);
            }
        }

        // ローカライズキーパターン一覧を取得する
        Field[] fields = R.getFields();
        // Each public field of R is read as an int resource id. A failed read is logged and leaves
        // 0, which skips the field. An id that doesn't resolve to a string is logged, and that
        // field is skipped too.
        if (fields != null && fields.length > 0) {
            for (Field field : fields) {
                if (field == null) {
                    continue;
                }
                String name = field.getName();
                if (name == null) {
                    continue;
                }
                int resourceId = 0;
                try {
                    resourceId = field.getInt(field);
                } catch (Throwable e) {
                    AppLog.logThrowable(e);
                }
                String resourceValue = null;
                if (resourceId != 0) {
                    try {
                        resourceValue = context.getResources().getString(resourceId);
                    } catch (Throwable e) {
                        AppLog.logThrowable(e);
                    }
                }
                // Empty strings produce no pattern. The value is cut to 256 characters plus "..."
                // and its line breaks become spaces, which is the same treatment getLocalizeKeys
                // gives view text, so long strings are compared in the same shape.
                if (resourceValue != null && resourceValue.length() > 0) {
                    // 各特殊記号を置換後、%s %dを.*に置換する
                    resourceValue = stripLineBreaks(truncateText(resourceValue, 256));
                    // Escaping runs before the placeholders are replaced; otherwise the dot of the
                    // inserted ".*" would itself be escaped. Example: "Save %s?" becomes "Save
                    // %s\?" and then "Save .*\?", which matches "Save notes?". The "..." added by
                    // truncation becomes "\.\.\." and so matches literally.
                    resourceValue = resourceValue.replaceAll("\\*", "\\\\*");
                    resourceValue = resourceValue.replaceAll("\\+", "\\\\+");
                    resourceValue = resourceValue.replaceAll("\\.", "\\\\.");
                    resourceValue = resourceValue.replaceAll("\\?", "\\\\?");
                    resourceValue = resourceValue.replaceAll("\\{", "\\\\{");
                    resourceValue = resourceValue.replaceAll("\\}", "\\\\}");
                    resourceValue = resourceValue.replaceAll("\\(", "\\\\(");
                    resourceValue = resourceValue.replaceAll("\\)", "\\\\)");
                    resourceValue = resourceValue.replaceAll("\\[", "\\\\[");
                    resourceValue = resourceValue.replaceAll("\\]", "\\\\]");
                    resourceValue = resourceValue.replaceAll("\\^", "\\\\^");
                    resourceValue = resourceValue.replaceAll("\\|", "\\\\|");
                    resourceValue = resourceValue.replaceAll("/", "\\/");
                    // Only %s, %d and their 1$ and 2$ positional forms become wildcards. Any other
                    // format specifier stays in the pattern as literal text.
                    resourceValue = resourceValue.replaceAll("%s", ".*");
                    resourceValue = resourceValue.replaceAll("%d", ".*");
                    resourceValue = resourceValue.replaceAll("%1\\$s", ".*");
                    resourceValue = resourceValue.replaceAll("%2\\$s", ".*");
                    resourceValue = resourceValue.replaceAll("%1\\$d", ".*");
                    resourceValue = resourceValue.replaceAll("%2\\$d", ".*");
                    // Patterns are keyed by the resource field name, and that name is what
                    // getLocalizeKeys reports for a matching view.
                    localizeKeyPatterns.put(name, resourceValue);
                }
            }
        }
    }

    /**
     * CSV形式のログ情報行を生成します。<br>
     *
     */
    public static String buildCsvLine(TextView view, String sceneId) {
        // 出力項目の取得
        ArrayList<String> localizeKeys = getLocalizeKeys(view);
        // Builds one row in the header's column order, with every value in double quotes. The
        // scene id and the text have inner quotes doubled; the view id and message ids are written
        // unchanged. The text is the first 64 characters with line breaks flattened.
        String viewId = getViewId(view);
        String text = getTextSnippet(view, 64);

        float fontSize = view.getTextSize();

        // TextViewの表示領域サイズ取得
        int controlWidth = 0;
        int controlHeight = 0;

        // AreaWidth and AreaHeight come from the view's global visible rectangle, so only the part
        // shown on screen counts. A negative size is clamped to 0.
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        controlWidth = (rect.width() >= 0 ? rect.width() : 0);

        rect = new Rect();
        view.getGlobalVisibleRect(rect);
        controlHeight = (rect.height() >= 0 ? rect.height() : 0);

        // TextViewの表示テキストサイズ取得
        int textWidth = 0;
        int textHeight = 0;
        String viewText = view.getText() != null ? view.getText().toString() : null;
        // For one line, TextWidth is the summed glyph width from getSingleLineBounds. For several
        // lines it is the widest getLineBounds rectangle. Empty text or a zero line count leaves
        // it at 0.
        if (viewText != null && viewText.length() > 0) {
            int lineCount = view.getLineCount();
            if (lineCount == 1) {
                rect = new Rect();
                getSingleLineBounds(view, 0, rect);
                textWidth = (rect.width() >= 0 ? rect.width() : 0);
            } else if (lineCount > 1) {
                int textRight = 0;
                for (int i = 0; i < lineCount; i++) {
                    rect = new Rect();
                    view.getLineBounds(i, rect);
                    if (rect.width() > textRight) {
                        textRight = rect.width();
                    }
                }
                textWidth = textRight;
            }
        }
        viewText = view.getText() != null ? view.getText().toString() : null;
        // TextHeight is the first line's top plus the last line's bottom from getLineBounds; for
        // example, top 0 and bottom 96 give 96. A negative sum is clamped to 0.
        if (viewText != null && viewText.length() > 0) {
            int lineCount = view.getLineCount();
            if (lineCount > 0) {
                int textBottom = 0;
                Rect rectPartStart = new Rect();
                Rect rectPartEnd = new Rect();
                view.getLineBounds(0, rectPartStart);
                view.getLineBounds(lineCount - 1, rectPartEnd);
                textBottom = rectPartStart.top + rectPartEnd.bottom;
                textHeight = (textBottom >= 0 ? textBottom : 0);
            }
        }

        // 省略の数を数える
        int ellipsisCount = 0;
        // Hidden characters are summed over every layout line, but only when an ellipsize mode is
        // set and a layout exists. For example, lines hiding 3 and 5 characters give 8.
        if (view.getEllipsize() != null) {
            Layout layout = view.getLayout();
            if (layout != null) {
                for (int i = 0, count = layout.getLineCount(); i < count; i++) {
                    int clipCount = layout.getEllipsisCount(i); // 省略表示されている文字数を加算する
                    if (clipCount > 0) {
                        ellipsisCount += clipCount;
                    }
                }
            }
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        SimpleDateFormat dateFormat = TimestampFormat.dateFormat;
        StringBuilder writeLineBuilder = new StringBuilder();
        // シーン名
        if (sceneId != null) {
            writeLineBuilder.append(
                    "\"" + sceneId.replaceAll("\"", "\"\"") + "\""
            );
        } else {
            writeLineBuilder.append("\"\"");
        }
        writeLineBuilder.append(",");
        // ビューID
        if (viewId != null) {
            writeLineBuilder.append("\"" + viewId + "\"");
        } else {
            writeLineBuilder.append("\"\"");
        }
        writeLineBuilder.append(",");
        // メッセージID
        String paramJoined = "";
        // Matching localize keys are joined with "/", giving for example "title/label". Empty keys
        // are skipped, and no match at all gives an empty string.
        for (int i = 0, size = localizeKeys.size(); i < size; i++) {
            String key = localizeKeys.get(i);
            if (key != null && key.length() > 0) {
                paramJoined = "".equals(paramJoined) ?
                        key :
                        paramJoined + "/" + key;
            }
        }
        writeLineBuilder.append("\"" + paramJoined + "\"");
        writeLineBuilder.append(",");
        // メッセージ
        if (text != null) {
            writeLineBuilder.append(
                    "\"" + text.replaceAll("\"", "\"\"") + "\""
            );
        } else {
            writeLineBuilder.append("\"\"");
        }
        writeLineBuilder.append(",");
        // フォントサイズ
        writeLineBuilder.append("\"" + (int) fontSize + "\"");
        writeLineBuilder.append(",");
        // エリア幅
        writeLineBuilder.append("\"" + controlWidth + "\"");
        writeLineBuilder.append(",");
        // エリア高さ
        writeLineBuilder.append("\"" + controlHeight + "\"");
        writeLineBuilder.append(",");
        // テキスト幅
        writeLineBuilder.append("\"" + textWidth + "\"");
        writeLineBuilder.append(",");
        // テキスト高さ
        writeLineBuilder.append("\"" + textHeight + "\"");
        writeLineBuilder.append(",");
        // 省略数
        writeLineBuilder.append("\"" + ellipsisCount + "\"");
        writeLineBuilder.append(",");
        // 幅レート
        float rateWidth = (textWidth == 0 ? 1 : (float) controlWidth / (float) textWidth);
        if (rateWidth > 1) {
            rateWidth = 1;
        }
        writeLineBuilder.append("\"" + rateWidth + "\"");
        writeLineBuilder.append(",");
        // 高さレート
        float rateHeight = (textHeight == 0 ? 1 : (float) controlHeight / (float) textHeight);
        if (rateHeight > 1) {
            rateHeight = 1;
        }
        writeLineBuilder.append("\"" + rateHeight + "\"");
        writeLineBuilder.append(",");
        // 日時
        writeLineBuilder.append(
                "\"" + TimestampFormat.dateFormat.format(System.currentTimeMillis()) + "\""
        );
        // The last two columns are written only when layout params exist. Without them the row has
        // 13 columns, and writeProtrusionList skips it. MATCH_PARENT is written as empty,
        // WRAP_CONTENT as its name, and anything else as the raw size.
        if (layoutParams != null) {
            writeLineBuilder.append(",");
            // 幅
            if (layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                writeLineBuilder.append("\"\"");
            } else if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                writeLineBuilder.append("\"WRAP_CONTENT\"");
            } else {
                writeLineBuilder.append("\"" + layoutParams.width + "\"");
            }
            writeLineBuilder.append(",");
            // 高さ
            if (layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                writeLineBuilder.append("\"\"");
            } else if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                writeLineBuilder.append("\"WRAP_CONTENT\"");
            } else {
                writeLineBuilder.append("\"" + layoutParams.height + "\"");
            }
        }
        return writeLineBuilder.toString();
    }

    /**
     * 行単位の文字列を解析します。<br>
     *
     */
    public static void parseLine(String text) {
        // Null or empty lines and lines starting with ";" are ignored; ";" is the prefix
        // commentLine writes. Each key must start at column 0, so a line with leading spaces or
        // tabs ends up in the syntax-error branch.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (text.indexOf(";") == 0) {
            return;
        }

        AppLog.logNamed(
                2,
                TextChecker.class.getSimpleName(),
                "parseLine",
                text
        );
        if (text.indexOf("text_check_enable") == 0) {
            String value = getValue(text);
            // Only "1" and "0" change a flag. Any other value, or a line without "=", leaves the
            // flag as it was, and the current value is still logged.
            if ("1".equals(value)) {
                textCheckEnabled = true;
            } else if ("0".equals(value)) {
                textCheckEnabled = false;
            }
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "parseLine",
                    new StringBuilder(
                            "text_check_enable : "
                    ).append(
                            textCheckEnabled
                    ).toString()
            );
        } else if (text.indexOf("output_checked_textview") == 0) {
            String value = getValue(text);
            if ("1".equals(value)) {
                outputCheckedTextView = true;
            } else if ("0".equals(value)) {
                outputCheckedTextView = false;
            }
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "parseLine",
                    new StringBuilder(
                            "output_checked_textview : "
                    ).append(
                            outputCheckedTextView
                    ).toString()
            );
        } else if (text.indexOf("output_result_log") == 0) {
            String value = getValue(text);
            if ("1".equals(value)) {
                outputResultLog = true;
            } else if ("0".equals(value)) {
                outputResultLog = false;
            }
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "parseLine",
                    new StringBuilder(
                            "output_result_log : "
                    ).append(
                            outputResultLog
                    ).toString()
            );
        } else if (text.indexOf("output_result_file") == 0) {
            String value = getValue(text);
            if ("1".equals(value)) {
                outputResultFile = true;
            } else if ("0".equals(value)) {
                outputResultFile = false;
            }
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "parseLine",
                    new StringBuilder(
                            "output_result_file :"
                    ).append(
                            outputResultFile
                    ).toString()
            );
        } else if (text.indexOf("output_result_format") == 0) {
            String value = getValue(text);
            if (value != null) {
                // The value is lowercased, so "CSV" and "Txt" are accepted. Any other value keeps
                // the previous format.
                value = value.toLowerCase(Locale.ENGLISH);
            }
            if ("csv".equals(value)) {
                resultFormat = ResultFormat.CSV;
            } else if ("txt".equals(value)) {
                resultFormat = ResultFormat.TXT;
            }
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "parseLine",
                    new StringBuilder(
                            "output_result_format :"
                    ).append(
                            resultFormat
                    ).toString()
            );
        } else if (text.indexOf("check_protrusion_enable") == 0) {
            String value = getValue(text);
            if ("1".equals(value)) {
                checkProtrusionEnabled = true;
            } else if ("0".equals(value)) {
                checkProtrusionEnabled = false;
            }
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "parseLine",
                    new StringBuilder(
                            "check_protrusion_enable :"
                    ).append(
                            checkProtrusionEnabled
                    ).toString()
            );
        } else if (text.indexOf("check_vanishing_enable") == 0) {
            String value = getValue(text);
            if ("1".equals(value)) {
                checkVanishingEnabled = true;
            } else if ("0".equals(value)) {
                checkVanishingEnabled = false;
            }
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "parseLine",
                    new StringBuilder(
                            "check_vanishing_enable :"
                    ).append(
                            checkVanishingEnabled
                    ).toString()
            );
        } else if (text.indexOf("check_overlapping_enable") == 0) {
            String value = getValue(text);
            if ("1".equals(value)) {
                checkOverlappingEnabled = true;
            } else if ("0".equals(value)) {
                checkOverlappingEnabled = false;
            }
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "parseLine",
                    new StringBuilder(
                            "check_overlapping_enable :"
                    ).append(
                            checkOverlappingEnabled
                    ).toString()
            );
        } else if (text.indexOf("check_ellipsis_enable") == 0) {
            String value = getValue(text);
            if ("1".equals(value)) {
                checkEllipsisEnabled = true;
            } else if ("0".equals(value)) {
                checkEllipsisEnabled = false;
            }
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "parseLine",
                    new StringBuilder(
                            "check_ellipsis_enable :"
                    ).append(
                            checkEllipsisEnabled
                    ).toString()
            );
        } else if (text.indexOf("terminate_remove_result_file") == 0) {
            String value = getValue(text);
            if ("1".equals(value)) {
                terminateRemoveResultFile = true;
            } else if ("0".equals(value)) {
                terminateRemoveResultFile = false;
            }
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "parseLine",
                    new StringBuilder(
                            "terminate_remove_result_file :"
                    ).append(
                            terminateRemoveResultFile
                    ).toString()
            );
        } else {
            // An unknown key is only logged and changes no setting.
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "parseLine",
                    "syntax error : " + text
            );
        }
    }

    /**
     * CSV形式のエラー行から領域矩形リストを作成し、RectListに追記します。<br>
     *
     */
    public static void writeProtrusionList(ArrayList<String> srcList, String tempSceneCaption) {
        // Turns CSV rows from buildCsvLine into short lines appended to rectListPath. Splitting on
        // the quote-comma-quote separator leaves element 0 with a leading quote and the last
        // element with a trailing quote, while the middle elements come out bare. Rows with fewer
        // than 15 parts, such as rows without layout params, are skipped.
        ArrayList<String> outList = new ArrayList<String>();
        String oldSceneCaption = "";
        for (String errorLine : srcList) {
            String[] elements = errorLine.split("\",\"");
            // 項目数が15未満ならスキップ
            if (elements.length < 15) {
                continue;
            }
            String sceneCaption;

            // The caption is the same for every row of one call, and oldSceneCaption starts empty
            // on each call. So a ",caption" group line is written once per call, before the first
            // row that has a MessageID. An empty caption is replaced by the fixed placeholder
            // text.
            if (!ImageUtils.isEmptyString(tempSceneCaption)) {
                sceneCaption = tempSceneCaption;
            } else {
                sceneCaption = "(画面名)";
            }
            if (!ImageUtils.isEmptyString(elements[2])) {

                if (!oldSceneCaption.equals(sceneCaption)) {
                    outList.add("," + sceneCaption);
                    oldSceneCaption = sceneCaption;
                }
                // Each output line looks like "title,,120,40,32": MessageID, an empty column,
                // AreaWidth, AreaHeight and FontSize.
                outList.add(
                        elements[2] + ","	// MessageID
                                + "," + elements[5]	// AreaWidth
                                + "," + elements[6]	// AreaHeight
                                + "," + elements[4]	// FontSize
                );
            }
        }

        // The lines are appended to the shared RectList file, and only when ImageUtils.allNull
        // reports false for the list.
        if (!ImageUtils.allNull(outList)) {
            FileUtils.writeLines(outList, rectListPath, true);
        }
    }

    /**
     * ArrayListに存在しない要素のみ追加します。<br>
     *
     */
    public static <T> void addUnique(ArrayList<T> list, T element) {
        // A null list or null element is ignored, so the null line produced for an unknown format
        // never enters the results. A linear equals scan keeps the first copy of a repeated line
        // and preserves insertion order.
        if (list == null || element == null) {
            return;
        }
        boolean found = false;
        for (Object listItem : list) {
            if (listItem != null && listItem.equals(element)) {
                found = true;
                break;
            }
        }
        if (!found) {
            list.add(element);
        }
    }

    /**
     * ViewGroupビューのはみ出しをチェックします。<br>
     *
     */
    public static boolean checkGroupProtrusion(ViewGroup group, String sceneId, String messageId, ArrayList<String> warningLines) {
        // Returns true when the check is off or the group is hidden, and false for a null group.
        // It visits every visible child, recursing into groups and checking TextViews, and keeps
        // going after a failure so that all warnings are gathered; any failure makes the result
        // false.
        boolean result = true;
        if (!checkProtrusionEnabled) {
            return result;
        }
        if (group == null) {
            return false;
        }
        if (group.getVisibility() != View.VISIBLE) {
            return result;
        }
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = group.getChildAt(i);
            if (view == null || view.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (view instanceof ViewGroup) {
                if (!checkGroupProtrusion((ViewGroup) view, sceneId, messageId, warningLines)) {
                    result = false;
                }
            } else if (view instanceof TextView) {
                if (!checkTextViewProtrusion((TextView) view, sceneId, messageId, warningLines)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * プロトラクションチェック
     * TextViewのチェック項目(はみ出し)の検証を行います。
     * @param textView TextView(対象ビュー)
     * @param sceneId 画面名(対象ビューの所属する画面名)
     * @param clsName クラス名
     * @param warningLines 結果配列(検証結果リスト)
     * @return 検証結果
     *
     */
    public static boolean checkTextViewProtrusion(TextView textView, String sceneId, String clsName, ArrayList<String> warningLines) {

        // Returns true when the check is off, the view is hidden or its text is empty, and false
        // for a null view. The line rectangles are compared against the view's global visible
        // rectangle.
        boolean result = true;
        if (!checkProtrusionEnabled) {
            return result;
        }
        if (textView == null) {
            return false;
        }
        if (textView.getVisibility() != View.VISIBLE) {
            return result;
        }

        String text = textView.getText() != null ? textView.getText().toString() : null;
        if (text == null || text.length() <= 0) {
            return result;
        }
        Rect rect = new Rect();
        textView.getGlobalVisibleRect(rect);

        int lineCount = textView.getLineCount();

        for (int i = 0; i < lineCount; i++) {
            Rect textRect = new Rect();

            // テキスト行数が1(改行なし)の場合は文字数を基に文字幅を算出する
            if (lineCount == 1 && !isEllipsized(textView)) {
                getSingleLineBounds(textView, 0, textRect);
            } else {
                textView.getLineBounds(i, textRect);
            }

            // 行の矩形をTextViewの表示矩形の座標系に合わせる
            textRect.set(
                    textRect.left + rect.left,
                    textRect.top + rect.top,
                    textRect.right + rect.left,
                    textRect.bottom + rect.top
            );
            // A line rectangle of zero width and height is not checked; this covers a fresh Rect
            // that getSingleLineBounds left untouched.
            if (!isEmptyRect(textRect)) {		// 文字がある場合はチェック
                if (!containsRect(rect, textRect)) {
                    String warningLine = null;
                    if (isCsvFormat()) {
                        warningLine = buildCsvLine(textView, sceneId);
                    } else if (isTxtFormat()) {
                        warningLine = buildWarning(
                                textView,
                                "Text character is protruded",
                                sceneId,
                                clsName,
                                "<DrawableRect>=\"" + rect + "\";" +
                                        "<TextRectLineBounds>=\"" + (i + 1) + "/" + lineCount + "," + textRect + "\";");
                    } else {
                        AppLog.logNamed(
                                2,
                                TextChecker.class.getSimpleName(),
                                "checkTextViewProtrusion",
                                "unknown result format..."
                        );
                    }
                    // The first failing line adds a single warning and ends the loop, so one call
                    // adds at most one protrusion line per view. The result is false even when an
                    // unknown format produced a null line.
                    addUnique(warningLines, warningLine);
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * チェック警告行の生成(TXT形式ベース)
     * @param textView TextView(対象ビュー)
     * @param condition String(エラーメッセージ)
     * @param sceneId 画面名(対象ビューの所属する画面名)
     * @param clsName String(クラス名)
     * @param exParam String(その他パラメータ)
     * @return 生成した警告行文字列
     *
     */
    public static String buildWarning(
            TextView textView,
            String condition,
            String sceneId,
            String clsName,
            String exParam
    ) {
        // 出力項目の取得
        ArrayList<String> localizeKeys = getLocalizeKeys(textView);
        // Produces "<Warning>: <Error>condition;" followed by Scene, Class, LocalizeKey, Text and
        // ViewId entries, each ending in ";". exParam is appended raw, so callers supply its own
        // ";" endings.
        String viewId = getViewId(textView);
        String text = getTextSnippet(textView, 64);

        // 警告行情報の作成(TXT形式)
        StringBuilder warningBuilder = new StringBuilder();
        warningBuilder.append("<Warning>: ");
        warningBuilder.append("<Error>" + condition + ";");
        warningBuilder.append("<Scene>=\"" + (sceneId != null ? sceneId : "") + "\";");
        warningBuilder.append("<Class>=\"" + (clsName != null ? clsName : "") + "\";");
        warningBuilder.append("<LocalizeKey>=");
        warningBuilder.append(ImageUtils.joinQuoted(localizeKeys));
        warningBuilder.append(";");
        warningBuilder.append("<Text>=\"" + text + "\";");
        warningBuilder.append("<ViewId>=\"" + viewId + "\";");
        if (exParam != null) {
            warningBuilder.append(exParam);
        }
        return warningBuilder.toString();
    }

    /**
     * 検証結果行の生成(TXT形式の場合のみ)
     * @param checkResult 結果
     * @param sceneId シーン名
     * @param clsName クラス名(属しているクラス)
     * @param warningLines 結果配列
     *
     */
    public static void addOkResult(boolean checkResult, String sceneId, String clsName, ArrayList<String> warningLines) {
        // Only TXT output gets this summary line; with CSV output the call adds nothing. The line
        // reads OK when checkResult is true and NG otherwise.
        if (isTxtFormat()) {
            StringBuilder warningBuilder = new StringBuilder("<Information>: ");
            String condition = checkResult ? "Text check is OK!" : "Text check is NG...";
            warningBuilder.append("<Result>" + condition + ";");
            warningBuilder.append("<Scene>=\"" + (sceneId != null ? sceneId : "") + "\";");
            warningBuilder.append("<Class>=\"" + (clsName != null ? clsName : "") + "\";");
            addUnique(warningLines, warningBuilder.toString());
        }
    }

    /**
     * 指定のViewGroupビュー内のTextViewからの情報行生成(コントロール単独)
     * ViewGroupビュー内のすべてのTextView要素に対して、以下の手順で情報行を追加します。
     * (1)コントロール要素を列挙(ControlList)
     * 　指定されたViewGroupビュー(targetGroup)内のすべてのビュー(View)が対象
     * (2)各コントロールごとに情報行を生成
     * 　対象はTextViewクラス
     *
     */
    public static void checkGroupTexts(ViewGroup targetGroup, String sceneId, String clsName, ArrayList<String> warningLines) {
        // A null or hidden group adds nothing. Otherwise every visible TextView with text is
        // collected first, then one detected line is added for each; null lines are dropped by
        // addUnique.
        if (targetGroup == null) {
            return;
        }
        if (targetGroup.getVisibility() != View.VISIBLE) {
            return;
        }

        //
        // (1)コントロール要素を列挙する
        //
        ArrayList<TextView> controlList = new ArrayList<TextView>();
        collectTextViews(targetGroup, controlList);
        //
        // (2)各コントロールごとに情報行を生成
        //
        if (controlList.size() > 0) {
            for (TextView control : controlList) {
                if (control == null) {
                    continue;
                }
                addUnique(
                        warningLines,
                        formatDetectedLine(control, sceneId, clsName)
                );
            }
        } else {
            // When no TextView is found, only TXT output records a line saying so; CSV output adds
            // nothing.
            if (isTxtFormat()) {
                // コントロール要素が無い場合は、その旨を結果ログに書き込む
                StringBuilder warningBuilder = new StringBuilder();
                warningBuilder.append("<Information>: ");
                String condition = "Text character is not detected";
                warningBuilder.append("<Info>" + condition + ";");
                warningBuilder.append("<Scene>=\"" + (sceneId != null ? sceneId : "") + "\";");
                warningBuilder.append("<Class>=\"" + (clsName != null ? clsName : "") + "\";");
                addUnique(warningLines, warningBuilder.toString());
            }
        }
    }

    /**
     * 指定されたViewGroupビュー内のTextViewビューを列挙します。
     * 取得対象とするのは以下のとおり。
     * ・指定されたViewGroupビュー(targetGroup)配下のすべての可視ビューのうち、
     * 　テキストが空でないTextViewクラスのビュー
     * ・VisibilityがVISIBLE以外のビューは取得の対象外とする
     * 第２引数controlListとして渡されたリストに再帰的にViewを追加します。
     *
     */
    public static void collectTextViews(ViewGroup targetGroup, ArrayList<TextView> controlList) {
        //
        // (1)指定されたViewGroupの可視判定
        //
        if (targetGroup.getVisibility() != View.VISIBLE) {
            // targetGroup must be non-null because it is used at once; checkGroupTexts checks this
            // before calling. The walk is depth-first in child order, so the list follows the
            // drawing order of the tree.
            return;
        }
        //
        // (2)引数で指定されたトップのgroupのみを対象とするわけではなく
        // 　ViewGroup配下のchildrenすべてを対象とする
        //
        int count = targetGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View ctrl = targetGroup.getChildAt(i);
            // コントロールがnull、もしくは非表示の場合はスキップ
            if (ctrl == null || ctrl.getVisibility() != View.VISIBLE) continue;

            //
            // (3)一度ViewGroupクラスかどうか判定し、
            // ViewGroupクラスと判明すれば再帰で処理を呼び出す
            //
            if (ctrl instanceof ViewGroup) {
                // ViewGroupで再帰処理を呼び出す
                collectTextViews((ViewGroup) ctrl, controlList);
            } else if (ctrl instanceof TextView) {
                // TextViewクラスの場合は要素をリストに追加
                String prop = ((TextView) ctrl).getText() != null ? ((TextView) ctrl).getText().toString() : null;
                // Duplicates are found by identity (==), not equals, so two views with the same
                // text are both kept.
                boolean duplicate = false;
                for (TextView view : controlList) {
                    if (view == null) {
                        continue;
                    }
                    if (view == ctrl) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    // Views whose text is null or empty are not added, so callers only see
                    // TextViews that show something.
                    if (prop != null && prop.length() > 0) {
                        controlList.add((TextView) ctrl);
                    }
                }
            }
        }
    }

    /**
     * TextViewのビュー情報を整形します。<br>
     * ・CSV形式の場合はCSV形式のログ情報行を生成します。
     * ・TXT形式の場合は対象ビューが含む文字列情報を
     * 　1件分の情報行として生成します。
     *
     */
    public static String formatDetectedLine(TextView textView, String sceneId, String clsName) {
        // Returns null for a null view or an unknown format; callers pass it to addUnique, which
        // drops it. The TXT branch builds the same fields as buildWarning, but under an
        // "<Information>" heading.
        String resultLine = null;
        if (textView == null) {
            return resultLine;
        }
        if (isCsvFormat()) {
            // CSV形式の情報行を作成
            resultLine = buildCsvLine(textView, sceneId);
        } else if (isTxtFormat()) {
            // TXT形式の情報行を作成
            ArrayList<String> localizeKeys = getLocalizeKeys(textView);
            String viewId = getViewId(textView);
            String text = getTextSnippet(textView, 64);
            StringBuilder warningBuilder = new StringBuilder();
            warningBuilder.append("<Information>: ");
            String condition = "Text character is detected";
            warningBuilder.append("<Info>" + condition + ";");
            warningBuilder.append("<Scene>=\"" + (sceneId != null ? sceneId : "") + "\";");
            warningBuilder.append("<Class>=\"" + (clsName != null ? clsName : "") + "\";");
            warningBuilder.append("<LocalizeKey>=");
            warningBuilder.append(ImageUtils.joinQuoted(localizeKeys));
            warningBuilder.append(";");
            warningBuilder.append("<Text>=\"" + text + "\";");
            warningBuilder.append("<ViewId>=\"" + viewId + "\";");
            resultLine = warningBuilder.toString();
        } else {
            AppLog.logNamed(
                    2,
                    TextChecker.class.getSimpleName(),
                    "infoLogFormat",
                    "unknown result format..."
            );
        }

        return resultLine;
    }

    /**
     * コメント行を生成します。<br>
     *
     */
    public static String commentLine(String text) {
        // The "; " prefix matches parseLine's test for ";" at index 0, which is how generated
        // comment lines are skipped on reload.
        return "; " + text;
    }

    /**
     * 改行をスペースで置換します。<br>
     *
     */
    public static String stripLineBreaks(String text) {
        // "\n" and "\r" are each replaced by a space, so "a\r\nb" becomes "a  b" with two spaces.
        // The string length is kept.
        if (!ImageUtils.isEmptyString(text)) {
            text = text.replaceAll("\n", " ");
        }
        if (!ImageUtils.isEmptyString(text)) {
            text = text.replaceAll("\r", " ");
        }
        return text;
    }

    /**
     * 指定された文字列を最大maxLength文字に切りそろえます。<br>
     *
     */
    public static String truncateText(String textValue, int maxLength) {
        // Cuts to maxLength and appends "...", so the result can be up to maxLength + 3 long: 300
        // characters with a limit of 256 give 259. Null text, a non-positive limit or text that
        // already fits is returned unchanged.
        if (textValue != null && maxLength > 0 && textValue.length() > maxLength) {
            textValue = textValue.substring(0, maxLength) + "...";
        }
        return textValue;
    }

    /**
     * TextViewが表示するテキストの冒頭の文字列を取得します。<br>
     *
     */
    public static String getTextSnippet(TextView textView, int maxLength) {
        // Returns an empty string when the text is null or maxLength is negative. Otherwise the
        // text is cut at 64 characters plus "...", and its line breaks are flattened.
        String text = "";
        if (textView.getText() != null && maxLength >= 0) {
            text = stripLineBreaks(truncateText(textView.getText().toString(), 64));
        }
        return text;
    }

    /**
     * 指定されたTextViewビューの指定行の左端の座標とテキストの描画幅から
     * テキストの幅をRect型に設定して取得します。<br>
     *
     * @param textView 対象のTextView
     * @param lineNo 取得対象の行 指定可能な値 : 0 〜 （総行数 - 1）
     * @param dstRect 結果を格納する矩形
     */
    public static void getSingleLineBounds(TextView textView, int lineNo, Rect dstRect) {
        // Getting the line count
        if (lineNo < 0) {
            // Every early return leaves dstRect as it was. Callers pass a fresh Rect, so it stays
            // all zero, which gives a width of 0 and counts as empty in isEmptyRect.
            return;
        }
        int lineCount = textView.getLineCount();
        if (lineCount <= 0 || lineCount <= lineNo) {
            return;
        }
        // Getting the text
        String text = textView.getText() != null ? textView.getText().toString() : null;
        if (text == null || text.length() <= 0) {
            return;
        }
        // Getting the line boundary rectangle
        textView.getLineBounds(lineNo, dstRect);

        // 1024文字を超える文字列は文字幅を計算しない
        if (lineCount == 1 && text.length() <= 1024) {
            // Adjusting the Rectangle based on the text width
            TextPaint textPaint = textView.getPaint();
            if (textPaint != null) {
                float[] dstWidths = new float[text.length()];
                // getTextWidths returns how many widths it filled. A count outside 1 to the text
                // length keeps the layout bounds. The sum is truncated to int: widths 10.5, 12.3
                // and 9.8 total 32.6, so right becomes left + 32.
                int maxIndex = textPaint.getTextWidths(text, dstWidths);
                if (maxIndex <= 0 || maxIndex > text.length()) {
                    return;
                }
                float widthTemp = 0f;
                for (int i = 0; i < maxIndex; i++) {
                    widthTemp += dstWidths[i];
                }
                dstRect.right = dstRect.left + (int) widthTemp;
            }
        }
    }

    /**
     * 文字列パターンマップから指定パラメーターがどのパターンに含まれるかを取得します。<br>
     *
     */
    public static ArrayList<String> getLocalizeKeys(TextView textView) {
        // The view text gets the same treatment as the patterns built in loadConfig: it is cut to
        // 256 characters plus "...", and line breaks become spaces. It is then tested with
        // String.matches, which needs the whole string to match. Several keys can match, and they
        // come in HashMap iteration order.
        ArrayList<String> keys = new ArrayList<String>();
        if (textView.getText() == null) {
            return keys;
        }
        String text = stripLineBreaks(truncateText(textView.getText().toString(), 256));
        if (localizeKeyPatterns.size() > 0) {
            for (String key : localizeKeyPatterns.keySet()) {
                if (key == null) {
                    continue;
                }
                if (text.matches(localizeKeyPatterns.get(key))) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * value値を取得します。<br>
     *
     */
    public static String getValue(String text) {
        // Returns everything after the first "=", which may be empty. For example,
        // "text_check_enable=1" gives "1" and "a=b=c" gives "b=c". It returns null when there is
        // no "=" or the line starts with one.
        int cut = text.indexOf("=");
        String value = null;
        if (cut > 0) {
            value = text.substring(cut + 1);
        }
        return value;
    }

    /**
     * TextViewからResources、Resource Entry Nameを取得します。<br>
     *
     */
    public static String getViewId(TextView textView) {
        // Uses the resource entry name, such as "title". An id of 0, missing resources or a failed
        // lookup falls back to "0x" plus the hex id, for example "0x0" or "0xff" for 255.
        int resId = textView.getId();
        Resources res = textView.getResources();
        String resName = "";
        if (resId != 0 && res != null) {
            try {
                resName = res.getResourceEntryName(resId);
            } catch (Throwable e) {
                AppLog.logThrowable(e);
                resName = "";
            }
        }
        if (resName == null || resName.length() <= 0) {
            resName = new StringBuilder(
                    "0x"
            ).append(
                    Integer.toHexString(resId)
            ).toString();
        }
        return resName;
    }

    /**
     * 指定のTextViewが省略表示されているかを確認します。<br>
     *
     */
    public static boolean isEllipsized(TextView label) {
        // Returns true as soon as any layout line hides at least one character. It returns false
        // when no ellipsize mode is set or the layout has not been built yet.
        boolean ellipsized = false;
        TextUtils.TruncateAt trunc = label.getEllipsize();
        if (trunc != null) {
            Layout layout = label.getLayout();
            if (layout != null) {
                for (int i = 0, count = layout.getLineCount(); i < count; i++) {
                    int ellipsize = layout.getEllipsisCount(i);
                    if (ellipsize > 0) {
                        ellipsized = true;
                        break;
                    }
                }
            }
        }
        return ellipsized;
    }

    /**
     * dstRectがcompareRectを囲んでいるかを判定します。<br>
     *
     */
    public static boolean containsRect(Rect dstRect, Rect compareRect) {
        // Containment is inclusive on all four edges. For example, (0,0,100,50) contains itself
        // but not (0,0,101,50). An inverted rectangle on either side gives false.
        boolean inRect = false;
        if (isValidRect(dstRect) && isValidRect(compareRect)) {
            if (dstRect.top - compareRect.top <= 0) {
                if (dstRect.left - compareRect.left <= 0) {
                    if (dstRect.right - compareRect.right >= 0) {
                        if (dstRect.bottom - compareRect.bottom >= 0) {
                            inRect = true;
                        }
                    }
                }
            }
        }
        return inRect;
    }

    /**
     * rectが有効な矩形かを調べます。<br>
     *
     */
    public static boolean isValidRect(Rect rect) {
        // Only inverted edges make a rectangle invalid; zero width or height is still valid. rect
        // must be non-null.
        boolean ret = false;
        if (rect.top <= rect.bottom) {
            if (rect.left <= rect.right) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * localeを文字列表現に変換します。<br>
     *
     */
    private static String toLocale(int locale) {
        // Maps ids 1 to 11 to the locale names used in the error list file name. Any other id
        // gives "unknown".
        String outputLocale = "unknown";
        switch (locale) {
            case 1:
                outputLocale = "en";
                break;
            case 2:
                outputLocale = "ja";
                break;
            case 3:
                outputLocale = "fr";
                break;
            case 4:
                outputLocale = "it";
                break;
            case 5:
                outputLocale = "de";
                break;
            case 6:
                outputLocale = "es";
                break;
            case 7:
                outputLocale = "zh-rCN";
                break;
            case 8:
                outputLocale = "ko";
                break;
            case 9:
                outputLocale = "zh-rTW";
                break;
            case 10:
                outputLocale = "pt-rBR";
                break;
            case 11:
                outputLocale = "ru";
                break;
            default:
                break;
        }
        return outputLocale;
    }

    /**
     * 結果出力形式がCSV形式か判定します。<br>
     *
     */
    public static boolean isCsvFormat() {
        // resultFormat is public and can be set directly. When it holds neither constant, both
        // format tests return false and callers take their "unknown result format" branch.
        return resultFormat == ResultFormat.CSV;
    }

    /**
     * 結果出力形式がTXT形式か判定します。<br>
     *
     */
    public static boolean isTxtFormat() {
        return resultFormat == ResultFormat.TXT;
    }

    /**
     * rectが空の矩形か調べます。<br>
     *
     */
    public static boolean isEmptyRect(Rect rect) {
        // Empty means zero width and zero height together: (5,5,5,5) is empty, but (0,0,0,20) is
        // not. An inverted rectangle is never empty.
        boolean ret = false;
        if (isValidRect(rect)) {
            if (rect.top - rect.bottom == 0) {
                if (rect.left - rect.right == 0) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * TextViewの省略表示をチェックします。<br>
     *
     */
    public static boolean checkTextViewEllipsis(TextView textView, String sceneId, String clsName, ArrayList<String> warningLines) {
        // Returns true when the check is off, the view is hidden or its text is empty, and false
        // for a null view. An ellipsized view adds one line (TXT output has no extra parameters)
        // and returns false.
        boolean result = true;
        if (!checkEllipsisEnabled) {
            return result;
        }
        if (textView == null) {
            return false;
        }
        if (textView.getVisibility() != View.VISIBLE) {
            return result;
        }

        String text = textView.getText() != null ? textView.getText().toString() : null;
        if (text == null || text.length() <= 0) {
            return result;
        }

        if (isEllipsized(textView)) {
            String warningLine = null;
            if (isCsvFormat()) {
                warningLine = buildCsvLine(textView, sceneId);
            } else if (isTxtFormat()) {
                warningLine = buildWarning(
                        textView,
                        "Text character is ellipsis",
                        sceneId,
                        clsName,
                        null);
            } else {
                AppLog.logNamed(
                        2,
                        TextChecker.class.getSimpleName(),
                        "checkTextViewEllipsis",
                        "unknown result format..."
                );
            }
            addUnique(warningLines, warningLine);
            result = false;
        }
        return result;
    }

    /**
     * TextViewの消失をチェックします。<br>
     *
     */
    public static boolean checkTextViewVanishing(TextView textView, ArrayList<Rect> parentList, String sceneId, String clsName, ArrayList<String> warningLines) {
        // parentList holds the visible rectangles of the enclosing groups, nearest first, as built
        // by checkGroupVanishing. The true and false conventions match the other TextView checks.
        boolean result = true;
        if (!checkVanishingEnabled) {
            return result;
        }
        if (textView == null) {
            return false;
        }
        if (textView.getVisibility() != View.VISIBLE) {
            return result;
        }

        String text = textView.getText() != null ? textView.getText().toString() : null;
        if (text == null || text.length() <= 0) {
            return result;
        }

        Rect rect = new Rect();
        textView.getGlobalVisibleRect(rect);
        // A non-empty rectangle is tested against each parent rectangle in order, skipping nulls.
        // The first one that does not fully contain it is reported. A null or empty list lets the
        // view pass.
        if (!isEmptyRect(rect)) {
            // 親ビューのいずれかからはみ出しているかチェック
            if (parentList != null && parentList.size() > 0) {
                Rect exceeded = null;
                for (Rect parentRect : parentList) {
                    if (parentRect == null) {
                        continue;
                    }
                    if (!containsRect(parentRect, rect)) {
                        exceeded = parentRect;
                        result = false;
                        break;
                    }
                }
                if (exceeded != null) {
                    String warningLine = null;
                    if (isCsvFormat()) {
                        warningLine = buildCsvLine(textView, sceneId);
                    } else if (isTxtFormat()) {
                        warningLine = buildWarning(
                                textView,
                                "Text character is vanished",
                                sceneId,
                                clsName,
                                ImageUtils.describeRects(rect, exceeded)
                        );
                    } else {
                        AppLog.logNamed(
                                2,
                                TextChecker.class.getSimpleName(),
                                "checkTextViewVanishing",
                                "unknown result format..."
                        );
                    }
                    addUnique(warningLines, warningLine);
                }
            }
        } else {
            // 矩形が空の場合は消失と判定
            if (isCsvFormat()) {
                String warningLine = buildCsvLine(textView, sceneId);
                addUnique(warningLines, warningLine);
            } else if (isTxtFormat()) {
                String warningLine = buildWarning(
                        textView,
                        "Text character is vanished",
                        sceneId,
                        clsName,
                        ImageUtils.describeRects(rect, null)
                );
                addUnique(warningLines, warningLine);
            } else {
                AppLog.logNamed(
                        2,
                        TextChecker.class.getSimpleName(),
                        "checkTextViewVanishing",
                        "unknown result format..."
                );
            }
            result = false;
        }
        return result;
    }

    /**
     * ViewGroupビュー内のTextViewの消失をチェックします。<br>
     * 　可視状態の子ビューのみ再帰処理
     *
     */
    public static boolean checkGroupVanishing(ViewGroup group, ArrayList<Rect> parentList, String sceneId, String clsName, ArrayList<String> warningLines) {
        // The parent list is copied, so rectangles added for one branch never reach its siblings
        // or the caller. The group's own visible rectangle goes in at index 0 to keep the nearest
        // parent first. For example, a TextView in group G inside root R is compared with [G, R].
        boolean result = true;
        if (!checkVanishingEnabled) {
            return result;
        }
        if (group == null) {
            return false;
        }
        if (group.getVisibility() != View.VISIBLE) {
            return result;
        }

        ArrayList<Rect> compareList = null;
        if (parentList == null) {
            compareList = new ArrayList<Rect>();
        } else {
            compareList = new ArrayList<Rect>(parentList);
        }
        Rect rect = new Rect();
        group.getGlobalVisibleRect(rect);
        compareList.add(0, rect);
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = group.getChildAt(i);
            if (view == null || view.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (view instanceof ViewGroup) {
                if (!checkGroupVanishing((ViewGroup) view, compareList, sceneId, clsName, warningLines)) {
                    result = false;
                }
            } else if (view instanceof TextView) {
                if (!checkTextViewVanishing((TextView) view, compareList, sceneId, clsName, warningLines)) {
                    result = false;
                }
            }
        }
        return result;
    }

}

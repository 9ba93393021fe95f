/*
 * Reads configuration lines one at a time and stores the results in static settings: the logcat
 * command, whether to filter by this process's id, a keyword list, and the AppLog output level.
 * Each line is recognized by the key it starts with, and its value is everything after the first
 * '='. Lines starting with ';', which commentLine produces, are skipped. Unrecognized lines are
 * logged as syntax errors and change nothing. logDirectory separately resolves a 'log' folder
 * under the external cache directory.
 */
package app.logcat.config;

import android.content.Context;

import app.cache.StorageDirs;
import app.log.AppLog;

import java.io.File;
import java.util.ArrayList;

public class LogcatConfig
{
    /**
     * The default dumps the main and events buffers once (-d) in threadtime format at every
     * priority; a get_log_command line replaces it.
     */
    public static String command = "logcat -b main -b events -d -v threadtime *:V";

    /**
     * Only parseLine appends to this list, so repeated filtering_keyword lines accumulate.
     */
    public static ArrayList<String> keywords = new ArrayList<>();

    /**
     * Fixed to the id of the running process when the class initializes.
     */
    public static String pid
            = String.valueOf(android.os.Process.myPid());

    public static boolean filterPid = false;

    public static void parseLine(String line)
    {
        if (line == null || line.length() <= 0)
        {
            return;
        }
        // skip comment line
        if (line.indexOf(";") == 0)
        {
            return;
        }
        AppLog.logNamed(2,
                LogcatConfig.class.getName(),
                "parseLine", line);

        String value;

        // logcat command
        int index = line.indexOf("get_log_command");
        // Keys match only at position 0 and only as prefixes, so a line with leading spaces is not
        // recognized.
        if (index == 0)
        {
            // parse command
            value = null;
            index = line.indexOf("=");
            // A line without '=' leaves the command unchanged, while 'get_log_command=' with
            // nothing after it sets an empty command.
            if (index > 0)
            {
                value = line.substring(index + 1);
            }
            if (value == null)
            {
                return;
            }
            command = value;
            AppLog.logNamed(2,
                    LogcatConfig.class.getName(),
                    "parseLine",
                    "[getLogCommand]:" + value);
            return;
        }

        // filtering current process pid
        index = line.indexOf("filtering_current_process_id");
        if (index == 0)
        {
            // parse value of filtering pid
            int val = parseIntValue(line);
            // Only 1 and 0 change the flag; other numbers, and the -1 returned when '=' is absent,
            // leave it as it was.
            if (val > -1)
            {
                if (val == 1)
                {
                    filterPid = true;
                } else if (val == 0)
                {
                    filterPid = false;
                }
            }
            AppLog.logNamed(2,
                    LogcatConfig.class.getName(),
                    "parseLine",
                    "[isFilteringCurrentPid]:" + filterPid);
            return;
        }

        // filtering keyword
        index = line.indexOf("filtering_keyword");
        if (index == 0)
        {
            if (keywords == null)
            {
                return;
            }
            value = null;
            index = line.indexOf("=");
            if (index > 0)
            {
                value = line.substring(index + 1);
            }
            if (value == null || value.length() <= 0)
            {
                AppLog.logNamed(2,
                        LogcatConfig.class.getName(),
                        "getKeyword", "[keyword]:None");
                return;
            }

            String word;
            int pos;
            while (value.length() > 0)
            {
                pos = value.indexOf(",");
                // A comma at position 0 ends the splitting: for 'a,,b' the loop adds 'a', then
                // stops at ',b', which is added whole below.
                if (pos <= 0)
                {
                    break;
                }
                word = value.substring(0, pos);
                if (word != null && word.length() > 0)
                {
                    keywords.add(word);

                    AppLog.logNamed(2,
                            LogcatConfig.class.getName(),
                            "getKeyword",
                            "[keyword]:" + word);
                }
                value = value.substring(pos + 1);
            }
            // add final word
            if (value.length() <= 0)
            {
                return;
            }
            keywords.add(value);

            AppLog.logNamed(2,
                    LogcatConfig.class.getName(),
                    "getKeyword",
                    "[keyword]:" + value);
            return;
        }

        // log output level
        index = line.indexOf("app_log_level");
        if (index == 0)
        {
            int value2 = parseIntValue(line);
            // Levels outside 0 to 10 are ignored but still logged, at level 10.
            if (value2 >= 0 && value2 <= 10)
            {
                AppLog.logLevel = value2;
            }
            AppLog.logNamed(10, LogcatConfig.class.getName(),
                    "parseLine",
                    "[logLevel]:" + value2);
            return;
        }

        AppLog.logNamed(2,
                LogcatConfig.class.getName(),
                "parseLine",
                "[syntax error]:" + line);
    }

    /**
     * Prefixes ';' so that parseLine skips the result.
     */
    public static String commentLine(String text)
    {
        return "; " + text;
    }

    /**
     * Returns null when there is no external cache path or when the 'log' folder cannot be
     * ensured.
     */
    public static String logDirectory(Context context)
    {
        String path = StorageDirs.getExternalCacheDirPath(context);
        if (path != null)
        {
            // "log" sub-folder
            path = path + File.separator + "log";
            if (!StorageDirs.ensureDirectory(path))
            {
                path = null;
            }
        }
        return path;
    }

    /**
     * Returns -1 when the line has no '=' after its first character. The rest of the line must be
     * a plain integer, because Integer.valueOf throws NumberFormatException on text such as ' 1'
     * or ''.
     */
    public static int parseIntValue(String line)
    {
        int value = -1;
        String text;
        int index = line.indexOf("=");
        if (index > 0)
        {
            text = line.substring(index + 1);
            if (text != null)
            {
                Integer i = Integer.valueOf(text);
                value = i.intValue();
            }
        }
        return value;
    }
}

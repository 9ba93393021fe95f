/*
 * Picks a charset for the device's default locale from a fixed table and falls back to Cp1252 with
 * id 1 when no row matches. findCharsetForLocale walks the table in insertion order and returns
 * the first row whose country and language both fit. getCharsetId exposes only that row's numeric
 * id.
 */
package app.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class CharsetLocale {

    /**
     * One table row; a null country or language matches any value in that field.
     */
    public static class CharsetEntry {
        public final int    codeId;
        public final String country;
        public final String language;
        public final String charsetName;

        public CharsetEntry(int codeId, String country, String language, String charsetName) {
            this.codeId      = codeId;
            this.country     = country;
            this.language    = language;
            this.charsetName = charsetName;
        }
    }

    /**
     * The first matching row wins, so a row that names a country must come before a wildcard row
     * for the same language.
     */
    public static final List<CharsetEntry> charsets  = new ArrayList<>();
    public static final CharsetEntry        defaultCharset = new CharsetEntry(1, null, null, "Cp1252");

    static {
        charsets.add(new CharsetEntry( 2, null, "ja", "Shift-JIS"));
        charsets.add(new CharsetEntry( 3, null, "fr", "Cp1252"));
        charsets.add(new CharsetEntry( 4, null, "it", "Cp1252"));
        charsets.add(new CharsetEntry( 5, null, "de", "Cp1252"));
        charsets.add(new CharsetEntry( 6, null, "es", "Cp1252"));
        charsets.add(new CharsetEntry( 7, "CN", "zh", "GB18030"));
        charsets.add(new CharsetEntry( 8, null, "ko", "EUC_KR"));
        charsets.add(new CharsetEntry( 9, "TW", "zh", "Big5"));
        charsets.add(new CharsetEntry(10, "BR", "pt", "Cp1252"));
        charsets.add(new CharsetEntry(11, null, "ru", "KOI8_R"));
        charsets.add(new CharsetEntry(12, null, "tr", "Cp1254"));
    }

    public static int getCharsetId() {
        return findCharsetForLocale().codeId;
    }

    public static CharsetEntry findCharsetForLocale() {
        Locale locale = Locale.getDefault();
        if (locale != null) {
            String country  = locale.getCountry();
            String language = locale.getLanguage();

            // Example: zh_TW fails row 7 on country CN and then matches row 9, giving Big5 with id
            // 9. zh_HK matches neither and gets the default. A null row throws
            // NullPointerException.
            for (CharsetEntry entry : charsets) {
                Objects.requireNonNull(entry);

                boolean valid1 = false;
                // A null country or language from the locale fails every row, even wildcard rows,
                // and the lookup ends at the default.
                if (country != null) {
                    String c = entry.country;
                    valid1 = c == null || c.equals(country);
                }

                boolean valid2 = false;
                if (language != null) {
                    String lang = entry.language;
                    valid2 = lang == null || lang.equals(language);
                }

                if (valid1 && valid2) {
                    return entry;
                }
            }
        }
        return defaultCharset;
    }
}

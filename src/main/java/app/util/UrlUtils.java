package app.util;

import java.util.Locale;

/**
 * URL helpers for the top screen's internal-domain test.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Trims, lower-cases and drops the scheme and trailing "/", so that "https://a.example/m/"
     * gives "a.example/m" and a substring test against a page URL works.
     */
    public static String normalize(String url) {
        String s = url.trim().toLowerCase(Locale.ROOT);
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Strips prefix and suffix only when both are present; otherwise returns s unchanged.
     */
    public static String removeSurrounding(String s, String prefix, String suffix) {
        if (s.length() >= prefix.length() + suffix.length()
                && s.startsWith(prefix) && s.endsWith(suffix)) {
            return s.substring(prefix.length(), s.length() - suffix.length());
        }
        return s;
    }
}

package jp.co.fenrovex.android.cnml.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Paper destination of a country: where Letter is the usual paper size, or A4.
 */
public class CNMLLocale {
    /** A4 destination. */
    public static final int DESTINATION_A4 = 0;
    /** Letter destination. */
    public static final int DESTINATION_LETTER = 1;

    /** ISO 3166 country codes that use Letter paper. */
    private static final Set<String> LETTER_COUNTRIES = new HashSet<>(Arrays.asList(
            "US", "CA", "MX", "PR", "PH", "CL", "CO", "VE", "CR", "GT", "PA", "DO", "SV", "NI",
            "HN", "BZ"));

    /**
     * @param country ISO 3166 country code, e.g. Locale.getCountry()
     * @return DESTINATION_LETTER (1) for a Letter-paper country, else DESTINATION_A4 (0)
     */
    public static int getDestinationType(String country) {
        if (country != null && LETTER_COUNTRIES.contains(country.toUpperCase(Locale.ROOT))) {
            return DESTINATION_LETTER;
        }
        return DESTINATION_A4;
    }
}

/*
 * Lookup tables for print job attribute names and their numeric ids. NAME_TO_ID drives getId and
 * hasId, ID_TO_NAME mirrors it for reverse lookup, and DOCUMENT_ATTRIBUTES is a separate name list
 * that only partly overlaps the id table.
 */
package app.device.jobattr;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class JobAttributes {
    /**
     * Fixed-size list from Arrays.asList: set works, but add and remove throw. UserName,
     * PrintRangeFrom, PrintRangeTo and DomainName here have no id, so getId returns 0 for them.
     */
    public static final List<String> DOCUMENT_ATTRIBUTES = Arrays.asList(new String[]{"DocumentName", "UserBox", "Copies", "UserName", "PrintRangeFrom", "PrintRangeTo", "JobAccountID", "JobAccountPassword", "SecuredPassword", "UserAuthenticationPassword", "DomainName"});
    /**
     * Ids run 1 to 9 and 11 to 17, with 10 unused. Any entry added here must also go into
     * ID_TO_NAME under the same id.
     */
    public static final HashMap<String, Integer> NAME_TO_ID = new HashMap<String, Integer>() {
        {
            put("JobExecMode", Integer.valueOf(8));
            put("DocumentName", Integer.valueOf(2));
            put("UserBox", Integer.valueOf(4));
            put("PageSize", Integer.valueOf(1));
            put("Copies", Integer.valueOf(3));
            put("InputSlot", Integer.valueOf(7));
            put("ColorMode", Integer.valueOf(6));
            put("Duplex", Integer.valueOf(9));
            put("Staple", Integer.valueOf(5));
            put("JobAccountID", Integer.valueOf(11));
            put("JobAccountPassword", Integer.valueOf(12));
            put("AuthenticateWhenPrint", Integer.valueOf(13));
            put("SecuredPassword", Integer.valueOf(14));
            put("StapleLocation", Integer.valueOf(15));
            put("UserManagement", Integer.valueOf(16));
            put("UserAuthenticationPassword", Integer.valueOf(17));
        }
    };
    public static final HashMap<Integer, String> ID_TO_NAME = new HashMap<Integer, String>() {
        {
            put(Integer.valueOf(8), "JobExecMode");
            put(Integer.valueOf(2), "DocumentName");
            put(Integer.valueOf(4), "UserBox");
            put(Integer.valueOf(1), "PageSize");
            put(Integer.valueOf(3), "Copies");
            put(Integer.valueOf(7), "InputSlot");
            put(Integer.valueOf(6), "ColorMode");
            put(Integer.valueOf(9), "Duplex");
            put(Integer.valueOf(5), "Staple");
            put(Integer.valueOf(11), "JobAccountID");
            put(Integer.valueOf(12), "JobAccountPassword");
            put(Integer.valueOf(13), "AuthenticateWhenPrint");
            put(Integer.valueOf(14), "SecuredPassword");
            put(Integer.valueOf(15), "StapleLocation");
            put(Integer.valueOf(16), "UserManagement");
            put(Integer.valueOf(17), "UserAuthenticationPassword");
        }
    };

    static {
        Arrays.asList(new String[]{"UserBox", "Copies", "PrintRangeFrom", "PrintRangeTo"});
    }

    /**
     * True exactly for names in NAME_TO_ID, since every mapped id is above zero. For example,
     * Copies gives 3 and true, while PrintRangeFrom gives 0 and false.
     */
    public static boolean hasId(String attributeName) {
        return getId(attributeName) > 0;
    }

    /**
     * Returns 0 for a null or unmapped name, so 0 must never be used as a real id.
     */
    public static int getId(String attributeName) {
        if (attributeName != null) {
            Integer id = NAME_TO_ID.get(attributeName);
            if (id != null) {
                return id.intValue();
            }
        }
        return 0;
    }
}

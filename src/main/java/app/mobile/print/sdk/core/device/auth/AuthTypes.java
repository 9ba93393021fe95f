package app.mobile.print.sdk.core.device.auth;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * User authentication support types a printer may answer: 0 none, 1, 2 and 3.
 */
public final class AuthTypes {
    public static final Set<Integer> SUPPORTED = new HashSet<>(Arrays.asList(0, 1, 2, 3));
}

/*
 * Formats diagnostic log lines from a source, a method name and a message, and applies a shared
 * level filter before handing them to logInternal. The entry points differ in how they name the
 * source: an object's class, a Class, or a plain string, each shortened by toMemberName.
 * formatMember then joins the method and the message. A call at a level below logLevel and below
 * 10 is dropped, so levels of 10 and up always pass. The error and throwable paths run only while
 * logLevel is 9 or less.
 */
package app.log;

import app.util.StringUtil;

public final class AppLog {
    /**
     * Shared threshold read by every entry point and writable by any caller.
     */
    public static int logLevel;

    static {
        // The default of 10 drops every level below 10. It also disables logError, logErrorClass
        // and logThrowable, which need a logLevel of 9 or less.
        logLevel = 10;
    }

    public static void logInternal(boolean showTiming, int level, String marker, String message) {
        String prefix;

        // Example: with logLevel 10, level 5 returns here while level 12 continues; with logLevel
        // 3, level 5 continues.
        if (level < logLevel && level < 10) {
            return;
        }

        // the prefix and shortened marker are built but never written anywhere
        Thread currentThread = Thread.currentThread();
        {
            StringBuilder builder = StringUtil.newBuilder("[0x");
            builder.append(Integer.toHexString(currentThread.hashCode()));
            builder.append("]");
            prefix = builder.toString();
        }

        {
            String formattedMarker;

            // Markers of 23 characters or fewer are kept whole, while a 30-character marker
            // becomes its first 24 characters.
            if (marker == null || marker.length() <= 23) {
                formattedMarker = marker;
            } else {
                formattedMarker = marker.substring(0, 24);
            }
        }
    }

    /**
     * Builds the method text as the component's simple class name followed by the method in
     * parentheses, or by empty parentheses when method is null. It logs this through logAt with no
     * message, so it reads as a method call; level filtering happens there. A null component gives
     * an empty name.
     */
    public static void logCall(int level, Object component, String method) {
        String name = "";

        if (component != null) {
            name = component.getClass().getSimpleName();
        }

        int lastDot = name.lastIndexOf(".");
        if (lastDot >= 0) {
            name = name.substring(lastDot + 1);
        }

        String methodFormatted;
        if (method == null) {
            methodFormatted = "()";
        } else {
            methodFormatted = StringUtil.concat("(", method, ")");
        }

        String finalMethod;

        finalMethod = name + methodFormatted;

        logAt(level, component, finalMethod, null);
    }

    /**
     * Puts " - " in front of the message unless it already starts with it, so passing a message
     * through twice adds only one dash.
     */
    public static String prefixDash(String message) {
        if (message != null && message.startsWith(" - ")) {
            return message;
        }

        return StringUtil.concat(" - ", message);
    }

    /**
     * Puts the member before the base text, marked with "." in class mode and "#" otherwise, via
     * StringUtil.join unless it already starts with that mark. In class mode a null or empty
     * member returns base alone; in method mode it becomes "()". The marked member and base are
     * then passed to StringUtil.concat with a space between them.
     */
    public static String formatMember(String base, String member, boolean asClass) {
        if (asClass) {
            if (member == null || member.length() == 0) {
                return base;
            } else if (member.indexOf(".") != 0) {
                StringBuilder builder = new StringBuilder();
                member = StringUtil.join(builder, ".", member);
            }
        } else {
            if (member == null || member.length() <= 0) {
                member = "()";
            } else if (member.indexOf("#") != 0) {
                StringBuilder builder = new StringBuilder();
                member = StringUtil.join(builder, "#", member);
            }
        }

        String suffix;

        // Looks for ")" anywhere, so a member already written with parentheses, or the "()"
        // placeholder, gets no extra pair.
        if (member.lastIndexOf(")") < 0) {
            suffix = StringUtil.concat(member, "()");
        } else {
            suffix = member;
        }

        return StringUtil.concat(suffix, " ", base);
    }

    /**
     * Turns "$" into "#" and keeps only what follows the last dot, so "a.b.Outer$Inner" becomes
     * "Outer#Inner". Null stays null, and a name ending in a dot, such as "abc.", comes back
     * unchanged because nothing follows the dot.
     */
    public static String toMemberName(String memberName) {
        String normalized;

        if (memberName == null) {
            normalized = null;
        } else {
            normalized = memberName.replace('$', '#');
        }

        if (normalized != null) {
            int start = normalized.lastIndexOf('.');
            if (start >= 0 && ++start < normalized.length()) {
                normalized = normalized.substring(start);
            }
        }

        return normalized;
    }

    /**
     * Prints only while logLevel is 9 or less, and throwable must be non-null when it does.
     */
    public static void logThrowable(Throwable throwable) {
        if (logLevel > 9) {
            return;
        }

        throwable.printStackTrace();
    }

    /**
     * Logs at the fixed level 9 with the component's class name as the label, and uses "critical
     * error" when the message is null or empty. Unlike logAt, this needs a non-null component.
     */
    public static void logError(Object component, String method, String message) {
        if (logLevel > 9) {
            return;
        }

        String label = toMemberName(component.getClass().getSimpleName());

        String messageFormatted;
        String methodFormatted;
        if (message == null || message.length() == 0) {
            messageFormatted = "critical error";
        } else {
            messageFormatted = message;
        }
        methodFormatted = formatMember(messageFormatted, method, false);

        logInternal(true, 9, label, methodFormatted);
    }

    /**
     * Needs a non-null method, and an empty method logs nothing. Unlike logNamed and
     * logClassMessage, an empty message is still passed on after the dash prefix.
     */
    public static void logMessage(int level, Object component, String method, String message) {
        if (level < logLevel && level < 10) {
            return;
        }

        if (method.length() == 0) {
            return;
        }

        String detail = prefixDash(message);

        logAt(level, component, method, detail);
    }

    /**
     * Shared sink for the object-based paths. A null component yields an empty label, a null
     * message becomes "method call", and the method is formatted in method mode with the "#" mark.
     */
    public static void logAt(int level, Object component, String method, String message) {
        if (level < logLevel && level < 10) {
            return;
        }

        String label = toMemberName(component != null ? component.getClass().getSimpleName() : "");
        String messageFormatted;
        String methodFormatted;
        if (message == null) {
            messageFormatted = "method call";
        } else {
            messageFormatted = message;
        }
        methodFormatted = formatMember(messageFormatted, method, false);

        logInternal(false, level, label, methodFormatted);
    }

    /**
     * Class-based counterpart of logError, with the same "critical error" default and fixed level
     * 9, but it formats the method in class mode with ".".
     */
    public static <T> void logErrorClass(Class<T> type, String method, String message) {
        if (logLevel > 9) {
            return;
        }

        String label = toMemberName(type.getSimpleName());

        String messageFormatted;
        String methodFormatted;
        if (message == null || message.length() == 0) {
            messageFormatted = "critical error";
        } else {
            messageFormatted = message;
        }
        methodFormatted = formatMember(messageFormatted, method, true);

        logInternal(true, 9, label, methodFormatted);
    }

    /**
     * Drops the call when method is empty or message is null or empty, and needs a non-null
     * method. Otherwise it adds the dash prefix and hands off to logClassCall.
     */
    public static <T> void logClassMessage(int level, Class<T> type, String method, String message) {
        if (level < logLevel && level < 10) {
            return;
        }

        if (method.length() == 0) {
            return;
        }

        if (message == null || message.length() == 0) {
            return;
        }

        String detail = prefixDash(message);

        logClassCall(level, type, method, detail);
    }

    /**
     * Makes the same checks as logClassMessage for a source named only by a string, then forwards
     * to logNamedCall.
     */
    public static void logNamed(int level, String className, String method, String message) {
        if (level < logLevel && level < 10) {
            return;
        }

        if (method.length() == 0) {
            return;
        }

        if (message == null || message.length() == 0) {
            return;
        }

        String detail = prefixDash(message);

        logNamedCall(level, className, method, detail);
    }

    /**
     * A null method is tolerated here and simply logs nothing, and a null type leaves the label
     * empty.
     */
    public static <T> void logClassCall(int level, Class<T> type, String method, String message) {
        if (level < logLevel && level < 10) {
            return;
        }

        if (method == null || method.length() == 0) {
            return;
        }

        String label = "";
        String messageFormatted;

        if (type != null) {
            label = toMemberName(type.getSimpleName());
        }

        if (message == null) {
            messageFormatted = "method call";
        } else {
            messageFormatted = message;
        }

        logInternal(false, level, label, formatMember(messageFormatted, method, true));
    }

    /**
     * The class name goes through toMemberName, so a qualified name is cut to its last segment and
     * a null name stays a null label.
     */
    public static void logNamedCall(int level, String className, String method, String message) {
        if (level < logLevel && level < 10) {
            return;
        }

        if (method == null || method.length() == 0) {
            return;
        }

        String messageFormatted;
        if (message == null) {
            messageFormatted = "method call";
        } else {
            messageFormatted = message;
        }

        logInternal(false, level, toMemberName(className), formatMember(messageFormatted, method, true));
    }
}

package addon.trace.log.target;

/**
 * Class whose static int fields TextChecker.loadConfig reads as string resource ids for the text
 * checks; it declares none.
 */
public final class TraceTarget {
}

/*
 * Concrete subclass of PrintSpool that adds no members and inherits its static helpers unchanged.
 */
package print.spool;

public class PrintSpoolImpl extends PrintSpool {
}

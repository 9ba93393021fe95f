/*
 * Abstract base type that PrintSpool extends; it declares no members.
 */
package print.spool;

public abstract class SpoolBase {
}

/*
 * Empty interface with no methods for implementers to provide.
 */
package app.webbridge;

public interface ResultHandler
{
}

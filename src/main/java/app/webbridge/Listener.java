/*
 * Listener type with no methods; Uploader holds one, and FileUploadTask casts it to EventBus.
 */
package app.webbridge;

import java.util.EventListener;

public interface Listener
extends EventListener
{
}

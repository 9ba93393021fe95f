/*
 * Mutable holder for one File reference, which stays null until assigned.
 */
package app.share.ui;

import java.io.File;

public class FileHolder {
    public File file = null;
}

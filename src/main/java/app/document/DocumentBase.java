/*
 * Base for documents built from one source file. The constructor wraps the file in a FileEntry,
 * then calls the subclass's addPage with its URI before any subclass constructor body or field
 * initializer runs.
 */
package app.document;

import app.file.cache.FileEntry;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public abstract class DocumentBase<T> {
    public final FileEntry source;
    public final List<T> pages;
    public String name;

    public DocumentBase(File sourceFile) {
        source = new FileEntry(sourceFile);
        pages = new ArrayList<>();
        addPage(source.uri);
    }

    public String getType() {
        return (source == null ? null : source.path);
    }

    abstract public String getName();

    @Override
    public int hashCode() {
        return (source == null ? 0 : source.hash);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        int hash = hashCode();
        // Equality rests only on the source hash, so a document whose hash is 0 equals nothing,
        // not even itself.
        return ((o instanceof DocumentBase) && (hash != 0) &&
                hash == o.hashCode());
    }

    public abstract int addPage(URI uri);
}

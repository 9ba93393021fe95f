/*
 * Captures a snapshot of a File's URI, name, kind code, canonical path and parent path at
 * construction, and uses the hash of the URI string as its identity. Directories get kind 500, and
 * other files get the code FileUtils.detectTypeFromName returns for the path. Equality needs both
 * the hash and the URI to match. It falls back to path and name only when the URI is absent.
 */
package app.file.cache;

import app.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;

public class FileEntry
{
    public URI uri = null;
    public String name = null;
    public int kind = 0;// 500=directory
    public String parentPath = null;
    public String path = null;
    /**
     * Stays -1 when the constructor receives null, and becomes 0 when a file is given but no URI
     * could be built.
     */
    public int hash = -1;

    public FileEntry(File file)
    {
        if (file != null)
        {
            try
            {
                uri = file.toURI();
            } catch (SecurityException e)
            {
                // Without a URI the hash below stays 0, so such entries share one hash value and
                // equals compares them by path and name instead.
                uri = null;
            }
            name = file.getName();
            kind = (file.isDirectory()) ? 500 :
                    FileUtils.detectTypeFromName(file.getPath());
            long size = file.length();
            long lastModified = file.lastModified();

            // A relative single-name file such as new File("a.txt"), or a filesystem root, has no
            // parent, so it keeps a null path and parentPath.
            if (file.getParent() == null)
            {
                path = null;
                parentPath = null;
            } else
            {
                try
                {
                    // The canonical form resolves '.', '..' and symbolic links; on IOException the
                    // path is kept as given.
                    path = file.getCanonicalPath();
                } catch (IOException e)
                {
                    path = file.getPath();
                }
                File parentFile = new File(file.getParent());
                try
                {
                    parentPath = parentFile.getCanonicalPath();
                } catch (IOException e)
                {
                    parentPath = parentFile.getPath();
                }
                // title
                String title = null;
                int firstPos = path.lastIndexOf(File.separator);
                int lastPos = path.lastIndexOf(".");
                String extension = null;
                if (lastPos >= 0)
                {
                    extension = path.substring(lastPos);
                }
                if (firstPos >= 0 && lastPos >= 0)
                {
                    if (firstPos < lastPos)
                    {
                        title = path.substring(firstPos + 1,
                                lastPos);
                    }
                }
            }
            hash = 0;
            if (uri != null)
            {
                String temp = uri.toString();
                if (temp != null)
                {
                    // Two entries get the same hash when their URI strings are identical, for
                    // example the same absolute file wrapped twice.
                    hash = uri.toString().hashCode();
                }
            }
            String category = File.separator;
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        // Entries are equal when their hashes and URIs match, which keeps equals consistent with
        // hashCode. Entries without a URI are told apart by path and name.
        boolean result = false;
        if (obj instanceof FileEntry)
        {
            FileEntry entry = (FileEntry) obj;
            if (hash == entry.hash && Objects.equals(uri, entry.uri)
                    && (uri != null || (Objects.equals(path, entry.path)
                    && Objects.equals(name, entry.name))))
            {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        return hash;
    }
}

package agi.foundation.compatibility;

import java.io.File;

/**
 * Operations on path strings.
 */
public final class PathHelper
{
    private PathHelper()
    {
    }

    /**
     * Joins two paths; a rooted second path is returned as it is.
     */
    public static String combine(String path1, String path2)
    {
        if (path1 == null)
        {
            throw new ArgumentNullException("path1");
        }
        if (path2 == null)
        {
            throw new ArgumentNullException("path2");
        }
        if (path1.isEmpty() || new File(path2).isAbsolute())
        {
            return path2;
        }
        return path1.endsWith(File.separator) ? path1 + path2 : path1 + File.separator + path2;
    }

    /**
     * Gets the directory part of a path: null for a root or null path, empty when there is none.
     */
    public static String getDirectoryName(String path)
    {
        if (path == null)
        {
            return null;
        }
        File file = new File(path);
        if (file.getParent() == null)
        {
            return file.isAbsolute() ? null : "";
        }
        return file.getParent();
    }

    /**
     * Replaces the extension of the file name in a path, or adds one.
     */
    public static String changeExtension(String path, String extension)
    {
        int dot = path.lastIndexOf('.');
        String stem = dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path;
        return stem + (extension.startsWith(".") ? extension : "." + extension);
    }
}

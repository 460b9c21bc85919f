package agi.foundation.compatibility;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Directory operations.
 */
public final class DirectoryHelper
{
    private DirectoryHelper()
    {
    }

    /**
     * Tells whether the path names an existing directory; never throws.
     */
    public static boolean exists(String path)
    {
        try
        {
            return path != null && Files.isDirectory(Paths.get(path));
        }
        catch (InvalidPathException e)
        {
            return false;
        }
    }

    /**
     * Gets the full paths of the files in a directory whose names match a pattern in which
     * {@code *} stands for any run of characters and {@code ?} for one character.
     */
    public static String[] getFiles(String path, String searchPattern)
    {
        StringBuilder regex = new StringBuilder();
        for (char c : searchPattern.toCharArray())
        {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
        ArrayList<String> result = new ArrayList<String>();
        for (File file : list(path))
        {
            if (file.isFile() && pattern.matcher(file.getName()).matches())
            {
                result.add(file.getPath());
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Gets the full paths of the subdirectories of a directory.
     */
    public static String[] getDirectories(String path)
    {
        ArrayList<String> result = new ArrayList<String>();
        for (File file : list(path))
        {
            if (file.isDirectory())
            {
                result.add(file.getPath());
            }
        }
        return result.toArray(new String[0]);
    }

    private static File[] list(String path)
    {
        File[] files = new File(path).listFiles();
        if (files == null)
        {
            throw new UncheckedFileNotFoundException(new FileNotFoundException("Could not find a part of the path '" + path + "'."));
        }
        return files;
    }
}

/*
 * String helpers that split slash-separated paths into parent, file name and extension, using the
 * last '/' or '.'.
 */
package ch.talnofen.pgam.androidautomagic.util;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@NonNls
public class PathUtils {

    @NotNull
    public static String getParentPath(@NotNull String path) {
        if ("".equals(path)) {
            return "";
        }
        int slashPosition = path.lastIndexOf('/');
        // "a/b/c.txt" gives "a/b", while "/x" and "name" both give "".
        return (slashPosition == -1) ? "" : path.substring(0, slashPosition);
    }

    @NotNull
    public static String getFileName(@NotNull String path) {
        int slash = path.lastIndexOf('/');
        // A trailing slash yields "": "a/b/" gives "".
        return (slash != -1) ? path.substring(slash + 1) : path;
    }

    @NotNull
    public static String getExtension(@NotNull String path) {
        int point = path.lastIndexOf('.');
        // The dot is kept: "a.tar.gz" gives ".gz".
        return (point != -1) ? path.substring(point) : "";
    }
}

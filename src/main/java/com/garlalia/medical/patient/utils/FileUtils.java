/*
 * Checks whether a path exists, and renames a .jpeg file to .jpg in the same folder.
 */
package com.garlalia.medical.patient.utils;

import android.content.Context;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    /** 把 .jpeg 文件改名为 .jpg，返回新路径（改名失败时返回原路径） */
    public static String renameJpegToJpg(Context context, String path) {
        // The last five characters are cut without a check, so the path must end in ".jpeg". For
        // example, "a/b.jpeg" becomes "a/b.jpg".
        String newPath = path.substring(0, path.length() - ".jpeg".length()) + ".jpg";
        return new File(path).renameTo(new File(newPath)) ? newPath : path;
    }
}

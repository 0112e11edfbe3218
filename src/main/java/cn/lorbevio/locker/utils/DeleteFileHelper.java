package cn.lorbevio.locker.utils;

import java.io.File;

/**
 * Deletes a file, or a folder with everything in it.
 */
public class DeleteFileHelper {
    public static void RecursionDeleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                RecursionDeleteFile(child);
            }
        }
        file.delete();
    }
}

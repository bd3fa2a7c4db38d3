package com.torbetro.psyciotherapy.room.utils;

import java.io.File;

public class FilesUtil {

    /**
     * Deletes the file or folder with everything in it; a missing one is ignored.
     */
    public static void deleteAllFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAllFile(child);
            }
        }
        file.delete();
    }
}

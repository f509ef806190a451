package com.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * The app's private cache directory.
     */
    public static File getCacheDirFile(Context context) {
        return context.getCacheDir();
    }

    /**
     * The file at filePath, created empty (with its directories) if it does not exist yet.
     */
    public static File createFileIfNeed(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            file.createNewFile();
        }
        return file;
    }
}

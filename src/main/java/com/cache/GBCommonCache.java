package com.cache;

import com.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A string cache on disk: one file per key (named by the key's MD5) holding the expiry time on
 * its first line and the value after it. When a put takes the directory past maxSize bytes or
 * maxCount files, the least recently written files are deleted.
 */
public class GBCommonCache {

    private static final Map<String, GBCommonCache> mCaches = new HashMap<String, GBCommonCache>();

    private final File mDir;
    private final long mMaxSize;
    private final int mMaxCount;

    private GBCommonCache(File dir, long maxSize, int maxCount) {
        mDir = dir;
        mMaxSize = maxSize;
        mMaxCount = maxCount;
        mDir.mkdirs();
    }

    /**
     * One instance per directory; the limits of the first call for a directory are kept.
     */
    public static synchronized GBCommonCache get(File dir, long maxSize, int maxCount) {
        GBCommonCache cache = mCaches.get(dir.getAbsolutePath());
        if (cache == null) {
            cache = new GBCommonCache(dir, maxSize, maxCount);
            mCaches.put(dir.getAbsolutePath(), cache);
        }
        return cache;
    }

    /**
     * Stores value under key, readable for validSeconds from now.
     */
    public synchronized void put(String key, String value, int validSeconds) {
        long expiry = System.currentTimeMillis() + validSeconds * 1000L;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getFile(key));
            out.write((expiry + "\n" + value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
        trim();
    }

    /**
     * The value stored under key, or null when there is none or it has expired (an expired entry
     * is deleted).
     */
    public synchronized String getAsString(String key) {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
            String content = new String(bytes, 0, read, StandardCharsets.UTF_8);
            int lineEnd = content.indexOf('\n');
            if (lineEnd > 0 && System.currentTimeMillis() <= Long.parseLong(content.substring(0, lineEnd))) {
                return content.substring(lineEnd + 1);
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        } finally {
            close(in);
        }
        file.delete();
        return null;
    }

    private File getFile(String key) {
        return new File(mDir, Utils.toMD5(key));
    }

    private void trim() {
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        for (int i = 0; i < files.length && (files.length - i > mMaxCount || size > mMaxSize); i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

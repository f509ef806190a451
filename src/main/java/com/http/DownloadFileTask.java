package com.http;

import android.content.Context;
import android.util.Log;

import com.privimex.pbibi.manager.SocialConfiguration;
import com.utils.FileUtil;
import com.utils.PreferencesWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * One download of url into filePath, split into downloadThreadCount byte ranges that download in
 * parallel with HTTP Range requests. The bytes go into filePath + ".download", which is renamed
 * to filePath once every range is complete. Each range's progress is kept in preferences as a
 * DownloadInfo, so a later task for the same URL resumes where it stopped while that partial file
 * still exists. Progress is reported through DownloadFileManager.notifyDownloadInfo.
 */
public class DownloadFileTask {
    private static final String TAG = "DownloadFileTask";
    /** A range saves its progress and reports it at most this often while it downloads. */
    private static final long REPORT_INTERVAL = 1000L;

    private final String mTag;
    private final String mUrl;
    private final String mFilePath;
    private final int mThreadCount;
    private final PreferencesWrapper mPre;
    private final ArrayList<DownloadInfo> mDownloadInfos = new ArrayList<DownloadInfo>();
    private long mFileSize;

    public DownloadFileTask(Context context, String tag, String url, String filePath, int downloadThreadCount) {
        mTag = tag;
        mUrl = url;
        mFilePath = filePath;
        mThreadCount = downloadThreadCount;
        mPre = PreferencesWrapper.getInstanse(context);
    }

    public String getDownloadUrl() {
        return mUrl;
    }

    public String getFilePath() {
        return mFilePath;
    }

    private File getTempFile() {
        return new File(mFilePath + DownloadFileManager.ADD_IN_LAST_DOWNLOAD_FILE);
    }

    /**
     * Asks the server for the file's size and sets up the ranges. Blocks on the network, so it
     * runs off the main thread. If the size can't be had, NO_FOUND_FILE_SIZE is reported and the
     * task has no ranges, so it counts as complete. A finished file of the right size gives
     * complete ranges; otherwise ranges saved for this URL are resumed if the partial file is
     * still there, and new ranges start from zero if not.
     */
    public void initDownloadInfo() {
        mDownloadInfos.clear();
        mFileSize = getRemoteFileSize();
        if (mFileSize <= 0) {
            DownloadFileManager.getInstance().notifyDownloadInfo(mTag, mUrl, DownloadFileManager.NO_FOUND_FILE_SIZE, 0);
            return;
        }
        boolean isDone = new File(mFilePath).length() == mFileSize;
        File tempFile = getTempFile();
        boolean canResume = !isDone && tempFile.length() == mFileSize;
        if (!isDone && !canResume) {
            try {
                RandomAccessFile raf = new RandomAccessFile(FileUtil.createFileIfNeed(tempFile.getPath()), "rw");
                raf.setLength(mFileSize);
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        long blockSize = mFileSize / mThreadCount;
        for (int i = 0; i < mThreadCount; i++) {
            long startPos = i * blockSize;
            long endPos = i == mThreadCount - 1 ? mFileSize - 1 : (i + 1) * blockSize - 1;
            DownloadInfo info = null;
            String saved = canResume ? mPre.getPreferenceStringValue(mUrl + "_" + i) : null;
            if (saved != null) {
                try {
                    info = new DownloadInfo();
                    info.setValues(new JSONObject(saved));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A range saved with another thread count doesn't fit this split.
                if (info != null && (info.getStartPos() != startPos || info.getEndPos() != endPos)) {
                    info = null;
                }
            }
            if (info == null) {
                info = new DownloadInfo(i, startPos, endPos, isDone ? endPos - startPos + 1 : 0, mUrl);
                info.saveInfo(mPre);
            }
            mDownloadInfos.add(info);
        }
    }

    /**
     * Drops the finished file, the partial file and the saved progress, and sets up the ranges
     * afresh, so the file downloads again from the start.
     */
    public void initRestartDownloadFile() {
        new File(mFilePath).delete();
        getTempFile().delete();
        initDownloadInfo();
    }

    /**
     * Starts a thread for every range that is not complete.
     */
    public void startDownload() {
        for (DownloadInfo info : mDownloadInfos) {
            if (!info.isDownloadComplete()) {
                startThread(info);
            }
        }
    }

    /**
     * Starts again the ranges that stalled or asked for a restart.
     */
    public void restartDownloadThread() {
        for (DownloadInfo info : mDownloadInfos) {
            if (!info.isDownloadComplete() && info.isNeedRestartDownload()) {
                startThread(info);
            }
        }
    }

    private void startThread(DownloadInfo info) {
        info.startDownload();
        DownloadThread thread = new DownloadThread(info);
        info.setDownloadThread(thread);
        thread.start();
    }

    /**
     * True when an unfinished range has stalled for 10 seconds or asked for a restart.
     */
    public boolean isNeedRestart() {
        for (DownloadInfo info : mDownloadInfos) {
            if (!info.isDownloadComplete() && info.isNeedRestartDownload()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every range is complete; a task with no ranges (size unknown) counts as complete.
     */
    public boolean isDownloadComplete() {
        for (DownloadInfo info : mDownloadInfos) {
            if (!info.isDownloadComplete()) {
                return false;
            }
        }
        return true;
    }

    private long getLoadedSize() {
        long size = 0;
        for (DownloadInfo info : mDownloadInfos) {
            size += info.getCompeleteSize();
        }
        return size;
    }

    /**
     * The file's length from the response headers, or -1 when the request fails or the server
     * does not answer 2xx.
     */
    private long getRemoteFileSize() {
        HttpURLConnection conn = null;
        try {
            conn = openConnection();
            if (conn.getResponseCode() / 100 != 2) {
                return -1;
            }
            return conn.getContentLength();
        } catch (IOException e) {
            Log.v(TAG, "size of " + mUrl + " not found: " + e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection openConnection() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        int timeout = 1000 * SocialConfiguration.getInstance().getRequestTimeOut();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        return conn;
    }

    /**
     * Called by a range's thread when it has finished: once every range is complete the partial
     * file becomes filePath, before the last progress report.
     */
    private synchronized void onRangeComplete() {
        File tempFile = getTempFile();
        if (isDownloadComplete() && tempFile.exists()) {
            tempFile.renameTo(new File(mFilePath));
        }
    }

    /**
     * Downloads one range from where it stopped. It ends at the range's end, on an error (the
     * stall check then restarts it) or after setThreadStop.
     */
    public class DownloadThread extends Thread {
        private final DownloadInfo mInfo;
        private volatile boolean mIsStop = false;

        DownloadThread(DownloadInfo info) {
            mInfo = info;
        }

        public void setThreadStop() {
            mIsStop = true;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            long completeSize = mInfo.getCompeleteSize();
            try {
                long from = mInfo.getStartPos() + completeSize;
                conn = openConnection();
                conn.setRequestProperty("Range", "bytes=" + from + "-" + mInfo.getEndPos());
                InputStream is = conn.getInputStream();
                raf = new RandomAccessFile(getTempFile(), "rw");
                raf.seek(from);
                long rangeSize = mInfo.getEndPos() - mInfo.getStartPos() + 1;
                long lastReport = 0;
                byte[] buffer = new byte[8192];
                int length;
                while (!mIsStop && completeSize < rangeSize
                        && (length = is.read(buffer, 0, (int) Math.min(buffer.length, rangeSize - completeSize))) != -1) {
                    raf.write(buffer, 0, length);
                    completeSize += length;
                    if (System.currentTimeMillis() - lastReport >= REPORT_INTERVAL) {
                        lastReport = System.currentTimeMillis();
                        mInfo.updateCompleteSize(mPre, completeSize);
                        DownloadFileManager.getInstance().notifyDownloadInfo(mTag, mUrl, mFileSize, getLoadedSize());
                    }
                }
                is.close();
            } catch (IOException e) {
                Log.v(TAG, "range " + mInfo.getThreadId() + " of " + mUrl + " stopped: " + e);
            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            if (mIsStop) {
                return;
            }
            mInfo.updateCompleteSize(mPre, completeSize);
            if (mInfo.isDownloadComplete()) {
                onRangeComplete();
            }
            DownloadFileManager.getInstance().notifyDownloadInfo(mTag, mUrl, mFileSize, getLoadedSize());
        }
    }
}

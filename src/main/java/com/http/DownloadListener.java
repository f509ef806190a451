/*
 * Callback that reports a download's URL, local file path, completed bytes and total bytes.
 */
package com.http;

public interface DownloadListener {
    abstract void notifyDownloadInfo(String downUrl, String downFilePath, long downCompleteSize, long downTotalSize);
}

/*
 * Holds one thread's share of a ranged file download: its inclusive byte range, the bytes done so
 * far, and the thread doing the work. Progress is saved as JSON in preferences under the key url +
 * "_" + threadId. saveInfo writes the whole record, updateCompleteSize updates only the size, and
 * setValues loads it back. The progress timestamp and the restart flag let callers find a stalled
 * share and restart it through startDownload.
 */
package com.http;

import com.utils.PreferencesWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInfo {

    private String url;// 下载地址
    private int threadId;// 线程Id
    private long startPos;// 开始位置
    private long endPos;// 结束位置
    private long compeleteSize;// 完成度
    /**
     * Millisecond time of the last start or progress update. It stays 0 until one of those runs.
     */
    private long lastUpdateTime;
    private Thread downloadThread;
    private boolean isNeedRestartDownload;

    public DownloadInfo(int threadId, long startPos, long endPos,
                        long compeleteSize, String url) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
        this.url = url;
        this.isNeedRestartDownload = false;
    }

    public DownloadInfo() {

    }

    public int getThreadId() {
        return threadId;
    }

    public void setDownloadThread(Thread downloadThread) {
        this.downloadThread = downloadThread;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getStartPos() {
        return startPos;
    }

    public long getEndPos() {
        return endPos;
    }

    public long getCompeleteSize() {
        return compeleteSize;
    }

    public void setNeedRestartDownload(boolean isNeedRestartDownload) {
        this.isNeedRestartDownload = isNeedRestartDownload;
    }

    // 需要重启，或超过10秒没有进度更新
    public boolean isNeedRestartDownload() {
        // Because lastUpdateTime starts at 0, this returns true until startDownload or
        // updateCompleteSize records a time.
        return isNeedRestartDownload
                || System.currentTimeMillis() - lastUpdateTime > 10000L;
    }

    public boolean isDownloadComplete() {
        // The range includes both ends, so startPos 0 and endPos 99 cover 100 bytes, and the share
        // is complete once compeleteSize reaches 100.
        return endPos - startPos + 1 <= compeleteSize;
    }

    public void startDownload() {
        // The time is recorded first so the 10-second stall check does not fire at once. Any
        // thread still attached is then stopped, so only the next one works on this share.
        lastUpdateTime = System.currentTimeMillis();
        interruptDownload();
    }

    public void interruptDownload() {
        if (downloadThread != null) {
            // If the thread is not a DownloadFileTask.DownloadThread, the failed cast is ignored
            // and the reference is still cleared.
            try {
                ((DownloadFileTask.DownloadThread) downloadThread).setThreadStop();
            } catch (Exception e) {
            }
            downloadThread = null;
        }
    }

    public void updateCompleteSize(PreferencesWrapper pre, long completeSize){
        // The object is updated before anything is saved, so a JSONException below leaves the size
        // and timestamp advanced but the saved record unchanged.
        this.compeleteSize = completeSize;
        lastUpdateTime = System.currentTimeMillis();
        try {
            String jsonStr = pre.getPreferenceStringValue(this.url + "_" + this.threadId);
            if (jsonStr == null){
                saveInfo(pre);
            }else {
                JSONObject obj = new JSONObject(jsonStr);
                obj.put("compeleteSize", this.compeleteSize);
                pre.setPreferenceStringValue(this.url + "_" +this.threadId, obj.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setValues(JSONObject obj){
        // Fields are assigned in order, so a missing or mistyped key stops at that field and
        // leaves the earlier ones already overwritten.
        try {
            this.url = obj.getString("url");
            this.threadId = obj.getInt("threadId");
            this.startPos = obj.getLong("startPos");
            this.endPos = obj.getLong("endPos");
            this.compeleteSize = obj.getLong("compeleteSize");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void saveInfo(PreferencesWrapper pre){
        try {
            // The field names match what setValues reads and the key matches updateCompleteSize,
            // so a saved record can be updated and reloaded.
            JSONObject obj = new JSONObject();
            obj.put("url", this.url);
            obj.put("threadId", this.threadId);
            obj.put("startPos", this.startPos);
            obj.put("endPos", this.endPos);
            obj.put("compeleteSize", this.compeleteSize);
            pre.setPreferenceStringValue(this.url+"_"+this.threadId, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}

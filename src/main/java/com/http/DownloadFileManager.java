/*
 * Keeps one registry of download tasks keyed by URL, starts each task and sends its progress to
 * registered listeners. addDownloadFile builds a DownloadFileTask and initializes it. It then
 * either drops the task as already complete or starts it, directly or through messages to a
 * main-looper handler. A background monitor polls the registry every five seconds, removes
 * finished tasks and posts restart messages for tasks that report needing one. notifyDownloadInfo
 * carries reports back to listeners. The listener list and registry are shared state, mostly
 * changed under mLockObject.
 */
package com.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("HandlerLeak") 
public class DownloadFileManager {
	private static final String TAG = "DownloadFileManager";
	/**
	 * Single instance, created lazily by getInstance.
	 */
	private static DownloadFileManager mDownloadFileManager;
	/**
	 * Guards singleton creation, listener changes, notification and task registration.
	 */
	private static Object mLockObject = new Object();
	
	public static final String SD_PATH = Environment.getExternalStorageDirectory() + "/Android/data/";
	public static final String ADD_IN_LAST_DOWNLOAD_FILE = ".download";
	/**
	 * Sentinel total size; when reported, notifyDownloadInfo drops the task and every listener.
	 */
	public static final long NO_FOUND_FILE_SIZE = -404;
	
	private static final int MSG_DOWNLOAD_START = 0;
	private static final int MSG_DOWNLOAD_THREAD_RESTART = MSG_DOWNLOAD_START + 1;
	/**
	 * One task per URL; a restart replaces the entry for its URL. Created on the first
	 * addDownloadFile call.
	 */
	private ConcurrentHashMap<String, DownloadFileTask> mDownloadInfos;
	private ArrayList<DownloadListener> mDownloadListeners;
	/**
	 * True while a monitor thread runs; startLoopCheckIsNeedDownloadAgain starts one only when it
	 * is false.
	 */
	private boolean mIsLoop = false;
	/**
	 * Runs startDownload or restartDownloadThread on the main thread, then makes sure the monitor
	 * is running; a second start call while it runs does nothing.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			DownloadFileTask task = (DownloadFileTask) msg.obj;
			if (msg.what == MSG_DOWNLOAD_THREAD_RESTART) {
				task.restartDownloadThread();
			} else {
				task.startDownload();
			}
			startLoopCheckIsNeedDownloadAgain();
		}
	};
	
	private DownloadFileManager() {
	}
	
	/**
	 * Double-checked locking: the lock is taken only while the instance is still null.
	 */
	public static DownloadFileManager getInstance() {
		if (mDownloadFileManager == null) {
			synchronized (mLockObject) {
				if (mDownloadFileManager == null) {
					mDownloadFileManager = new DownloadFileManager();
				}
			}
		}
		return mDownloadFileManager;
	}
	
	/**
	 * For package "com.example.app" and "a.apk" the result is SD_PATH +
	 * "com.example.app/download/a.apk"; the folder is created on demand.
	 */
	public String getFilePath(Context context, String fileName) {
		StringBuffer filePath = new StringBuffer();
		File file = new File(SD_PATH + context.getPackageName() + "/download");
		if (!file.exists()) {
			file.mkdirs();
		}
		filePath.append(file);
		filePath.append("/");
		filePath.append(fileName);
		
		return filePath.toString();
	}
	
	/**
	 * Adding a listener already in the list, by equals, leaves it unchanged.
	 */
	public void addDownloadListener(DownloadListener downloadListener) {
		if (mDownloadListeners == null) {
			mDownloadListeners = new ArrayList<DownloadListener>();
		}
		synchronized (mLockObject) {
			if (!mDownloadListeners.contains(downloadListener)) {
				mDownloadListeners.add(downloadListener);
			}
		}
	}
	
	public void clearDownloadListener() {
		synchronized (mLockObject) {
			if (mDownloadListeners != null) {
				mDownloadListeners.clear();
			}
		}
	}
	
	public void removeDownloadListener(DownloadListener downloadListener) {
		synchronized (mLockObject) {
			if (mDownloadListeners != null) {
				mDownloadListeners.remove(downloadListener);
			}
		}
	}
	
	public void notifyDownloadInfo(String tag, String url, long totalSize, long loadedSize) {
		synchronized (mLockObject) {
			// Listeners take the URL, the target file path, then the loaded size before the total.
			String filePath = mDownloadInfos.containsKey(url) ? mDownloadInfos.get(url).getFilePath() : null;
			// The task is removed before listeners run, but its path was read first so they still
			// receive it.
			if (totalSize == NO_FOUND_FILE_SIZE) {
				mDownloadInfos.remove(url);
			}
			if (mDownloadListeners == null || mDownloadListeners.isEmpty()) {
				return;
			}
			// the index only advances when no listener was removed at it
			int i = 0;
			while (i < mDownloadListeners.size()) {
				DownloadListener downloadListener = mDownloadListeners.get(i);
				if (downloadListener == null) {
					mDownloadListeners.remove(i);
					continue;
				}
				// Each listener gets one final not-found call and is then removed, so after this
				// report the list is empty.
				if (totalSize == NO_FOUND_FILE_SIZE) {
					downloadListener.notifyDownloadInfo(url, filePath, loadedSize, NO_FOUND_FILE_SIZE);
					mDownloadListeners.remove(i);
					continue;
				}
				
				downloadListener.notifyDownloadInfo(url, filePath, loadedSize, totalSize);
				i++;
			}
		}
	}
	
	public void addDownloadFile(Context context, String tag, String url, String filePath, int downloadThreadCount) {
		addDownloadFile(context, tag, url, filePath, downloadThreadCount, false);
	}
	
	/**
	 * With isRestart false, a URL already registered is ignored; with true, a new task replaces
	 * it.
	 */
	public void addDownloadFile(Context context, final String tag, final String url, final String filePath, 
			final int downloadThreadCount, final boolean isRestart) {
		synchronized (mLockObject) {
			if (url == null) {
				Log.e(TAG, "download url is null!!!");
				return;
			}
			if (mDownloadInfos == null) {
				mDownloadInfos = new ConcurrentHashMap<String, DownloadFileTask>();
			}
			if (!mDownloadInfos.containsKey(url) || isRestart) {
				final DownloadFileTask downloadFileTask = new DownloadFileTask(context.getApplicationContext(),
						tag, url, filePath, downloadThreadCount);
				mDownloadInfos.put(url, downloadFileTask);
				// Called on the main thread, initialization runs on a new thread and the start is
				// posted back through the handler. On other threads it all runs inline.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					new Thread(new Runnable() {
						public void run() {
							if (!isRestart) {
								downloadFileTask.initDownloadInfo();
							} else {
								downloadFileTask.initRestartDownloadFile();
							}
							// Only a new download is checked for completion; a restart always
							// starts.
							if (!isRestart && downloadFileTask.isDownloadComplete()) {
								mDownloadInfos.remove(downloadFileTask.getDownloadUrl());
							} else {
								Message msg = new Message();
								msg.obj = downloadFileTask;
								msg.what = MSG_DOWNLOAD_START;
								mHandler.sendMessage(msg);
							}
						}
					}).start();
				} else {
					if (!isRestart) {
						downloadFileTask.initDownloadInfo();
					} else {
						downloadFileTask.initRestartDownloadFile();
					}
					if (!isRestart && downloadFileTask.isDownloadComplete()) {
						mDownloadInfos.remove(downloadFileTask.getDownloadUrl());
					} else {
						downloadFileTask.startDownload();
						startLoopCheckIsNeedDownloadAgain();
					}
				}
			}
		}
	}
	
	private void startLoopCheckIsNeedDownloadAgain() {
		if (!mIsLoop) {
			mIsLoop = true;
			new Thread(new Runnable() {
				public void run() {
					try {
						while (mIsLoop) {
							// Polls the registry every 5000 ms.
							Thread.sleep(5000);
							ArrayList<String> keys = null;
							// Finished tasks are collected first and removed after the walk. The
							// map is concurrent, so tasks added or removed on other threads meanwhile
							// do not break the walk.
							Iterator<Map.Entry<String, DownloadFileTask>> iter = mDownloadInfos.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry<String, DownloadFileTask> entry = iter.next();
								DownloadFileTask downloadFileTask = entry.getValue();
								// A finished task is only collected for removal; restart is
								// checked only for unfinished tasks.
								if (downloadFileTask.isDownloadComplete()) {
									if (keys == null) {
										keys = new ArrayList<String>();
									}
									keys.add(entry.getKey());
								} else if (downloadFileTask.isNeedRestart()) {
									Message msg = new Message();
									msg.obj = downloadFileTask;
									// Restart runs on the main thread through the handler.
									msg.what = MSG_DOWNLOAD_THREAD_RESTART;
									mHandler.sendMessage(msg);
								}
							}
							if (keys != null) {
								for (String key : keys) {
									mDownloadInfos.remove(key);
								}
								keys.clear();
							}
							// The loop ends once no tasks remain; any exception also ends it,
							// and is logged.
							if (mDownloadInfos == null || mDownloadInfos.isEmpty()) {
								mIsLoop = false;
								break;
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "download monitor stopped", e);
					} finally {
						// Clearing the flag lets a later addDownloadFile or handler message start
						// a new monitor.
						mIsLoop = false;
					}
				}
			}).start();
		}
	}
}

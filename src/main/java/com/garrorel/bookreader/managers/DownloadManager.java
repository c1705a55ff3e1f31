/*
 * Runs one download at a time from a stack of requests, each holding a url, a local path and a
 * listener. A request starts at once only if the stack was empty. The running entry stays on the
 * stack until its thread reports back through callback, which removes it, starts the entry now on
 * top and then calls that request's listener, so the newest waiting request runs next.
 */
package com.garrorel.bookreader.managers;

import com.garrorel.bookreader.listeners.AsyncDownloadCallback;
import com.garrorel.bookreader.listeners.RequestCompleteListener;
import com.garrorel.bookreader.net.DownloadResult;
import com.garrorel.bookreader.net.FileDownloader;

import java.util.Iterator;
import java.util.Stack;

public class DownloadManager {
	static boolean inDebug = true;
	static String tag = "DownloadManager";
	public static void log(String text) {
		if(inDebug) {
		}
	}
	private static final int queueSize = 20;
	private Stack<DownloadInfo> downloadStack = new Stack<DownloadInfo>();
	
	public synchronized void addToDownloadQueue(String url, String path, RequestCompleteListener downloadCompleteListener) {
		log("addToDownloadQueue "+path+" "+url);
		
		// Each path, compared ignoring case, appears at most once. A repeat is moved to the top
		// with its new listener, unless it is the only entry; that one is already downloading, and
		// it keeps its first listener.
		if(findDownloadByPath(path)!=null)
		{
			log("already in queue " + path);
			if(downloadStack.size()==1)return;
			downloadStack.remove(findDownloadByPath(path));
		}
		
		downloadStack.push(new DownloadInfo(url, path, downloadCompleteListener));
		// A size of 1 means nothing was running; otherwise the running download's completion
		// starts the next one.
		if(downloadStack.size() == 1)
			startQueue();
	}
	
	private synchronized void startQueue() {
		if(downloadStack.size()==0)
			return;
		DownloadInfo downloadInfo = downloadStack.peek();
		if(downloadInfo!=null) {
			log("startQueue "+downloadInfo.path+" "+downloadInfo.url);
			startDownload(downloadInfo);
		}
	}
	
	private synchronized DownloadInfo findDownloadByPath(String path) {
		// Iterates from the bottom of the stack. Since each path appears only once, at most one
		// entry can match.
		Iterator<DownloadInfo> i = downloadStack.iterator();
		DownloadInfo d = null;
		while (i.hasNext()) {
			d = i.next();
			if(d.path.equalsIgnoreCase(path)) {
				return d;
			}
		}
		return null;
	}
	
	private void startDownload(final DownloadInfo info) {
		Thread downloadThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The completion is reported under the stored path, not the filename passed back,
				// since the stack is searched by that path.
				FileDownloader.download(info.url, info.path, new RequestCompleteListener() {
					
					@Override
					public void onRequestComplete(String filename, DownloadResult result) {
						callback.onDownloadComplete(info.path, result);
					}
				});
			}
		});
		downloadThread.start();
	}
	
	AsyncDownloadCallback callback = new AsyncDownloadCallback() {
		
		@Override
		public void onStartDownload(String path) {
		}
		
		@Override
		public void onDownloadProgress(String path, String progress) {
		}
		
		@Override
		public void onDownloadComplete(String path, DownloadResult result) {
			log("onDownloadComplete "+path+" "+result);
			DownloadInfo downloadInfo = findDownloadByPath(path);
			// The finished entry is removed before startQueue, so the new top starts. Both run under
			// the manager's lock, so a request added meanwhile can't start the same entry too. The
			// listener runs only after that.
			synchronized (DownloadManager.this) {
				downloadStack.remove(downloadInfo);
				startQueue();			
			}
			if(downloadInfo!=null)
				downloadInfo.downloadCompleteListener.onRequestComplete(downloadInfo.path, result);
		}
	};
	
	class DownloadInfo {
		public DownloadInfo(String url, String path, RequestCompleteListener downloadCompleteListener) {
			this.url = url;
			this.path = path;
			this.downloadCompleteListener = downloadCompleteListener;
		}
		String url;
		String path;
		RequestCompleteListener downloadCompleteListener;
	}
}

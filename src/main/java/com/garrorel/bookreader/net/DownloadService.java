/*
 * A bound Android service that runs book downloads and reports on them to a single client through
 * Messenger messages. Commands arrive on IncomingHandler, which adds or pauses entries in the
 * static tasks map keyed by book id. Each DownloadTask gets the shared downloadCallback, whose
 * methods update the status-bar notifications and forward start, progress and completion messages
 * to the registered client messenger. The stopOnComplete flag ties the two paths together: a stop
 * request or an unregistration while tasks remain makes the service stop itself once the last task
 * completes, and a new registration or download request clears the flag.
 */
package com.garrorel.bookreader.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.garrorel.bookreader.R;
import com.garrorel.bookreader.activity.BaseActivity;
import com.garrorel.bookreader.catalog.Catalog;
import com.garrorel.bookreader.listeners.AsyncDownloadCallback;
import com.garrorel.bookreader.managers.DownloadTask;

import java.util.HashMap;
import java.util.Set;

public class DownloadService extends Service
{
	/**
	 * These are the values of Message.what, and the service uses the same codes in its replies;
	 * for example, a finished task is reported with MSG_STOP_DOWNLOAD.
	 */
	public static final int MSG_STOP_SERVICE = -1;	
	public static final int MSG_START_DOWNLOAD = 1;
	public static final int MSG_PAUSE_DOWNLOAD = 2;
	public static final int MSG_STOP_DOWNLOAD = 3;
	public static final int MSG_DOWNLOAD_PROGRESS = 4;
	public static final int MSG_REGISTER_CLIENT = 5;
	public static final int MSG_UNREGISTER_CLIENT = 6;
	/**
	 * Clients bind to this messenger. Its handler is created along with the service, so incoming
	 * commands run one at a time on that thread's looper.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	/**
	 * This is static so other components can call isRunning() without binding. It is set in
	 * onCreate and cleared in onDestroy.
	 */
	private static boolean isRunning = false;
	/**
	 * When true, the service stops itself as soon as onDownloadComplete empties the tasks map.
	 */
	private static boolean stopOnComplete = false;
	
	private static final int MAX_DOWNLOAD_TASKS = 2;
	/**
	 * Holds the running tasks keyed by book id. An entry is added by addDownloadTask and removed
	 * only in onDownloadComplete. Because the map is static, it outlives a single service instance
	 * within the process.
	 */
	private static HashMap<Integer, DownloadTask> tasks = new HashMap<Integer, DownloadTask>();
	
	/**
	 * The one registered client. It is null when no client is registered or after a send to it
	 * failed, and in either case replies are dropped.
	 */
	Messenger messenger = null;

	static boolean inDebug = true;
	static String tag = "DownloadService";
	public static void log(String str)
	{
		if (inDebug)
		{
		}
	}
	
	
	public static boolean isRunning()
	{
		return isRunning;		
	}	
	
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mMessenger.getBinder();
	}
	
	
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{	
			switch (msg.what)
			{
			// Stops at once when idle; otherwise the stop is deferred until the last task
			// completes.
			case MSG_STOP_SERVICE:
				if (tasks.isEmpty())
					stopSelf();
				else stopOnComplete = true;
				break;				
				
			// A newly registered client replaces any previous one and is sent the state of every
			// running task.
			case MSG_REGISTER_CLIENT:
				messenger = msg.replyTo;
				stopOnComplete = false;
				
				sendTasksStatus();
				break;
				
			// Nothing stops here, even when idle; the flag only takes effect when a later download
			// completes.
			case MSG_UNREGISTER_CLIENT:
				messenger = null;
				stopOnComplete = true;
				break;
				
			// The bundle carries an int "id" and the Strings "url" and "filePath". A missing id
			// reads as 0.
			case MSG_START_DOWNLOAD:
			{
				int id = msg.getData().getInt("id");
				String fileUrl = msg.getData().getString("url");
				String filePath = msg.getData().getString("filePath");
				
				stopOnComplete = false;
				
				log("add task " + id + " " + fileUrl + " " + filePath);
				addDownloadTask(id, fileUrl, filePath);
				break;
			}
			case MSG_PAUSE_DOWNLOAD:
			{
				int id = msg.getData().getInt("id");
				
				log("pause " + id);
					pauseDownloadTask(id);
				break;
			}
			case MSG_STOP_DOWNLOAD:
			{
				break;
			}
			
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Sends one message whose bundle holds the id as a string under "id", plus value under the key
	 * name when name is not null. For example, (MSG_DOWNLOAD_PROGRESS, "7", "progress", "40")
	 * sends what=4 with {id:"7", progress:"40"}.
	 */
	private void sendMessage(int message, String id, String name, String value)
	{
		if (messenger == null)
		{
			log("DownloadService: messenger is null");
		}
		else
		{
			log("sendMessage " + message + " " + id + " " + name + " " + value);
			try
			{
				Message msg = Message.obtain(null, message);
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				if (name != null)
					bundle.putString(name, value);
				msg.setData(bundle);
				messenger.send(msg);
			}
			catch (RemoteException e)
			{
				// The send throws when the client's process is gone. Dropping the client turns
				// later sends into no-ops until a client registers again.
				messenger = null;
			}
		}
	}
	
	/**
	 * Replays state to a newly registered client. For each task it sends a start message followed
	 * by the task's last recorded progress, which is the same pair the callback sends during a
	 * download.
	 */
	public void sendTasksStatus()
	{
		if (tasks.isEmpty())
			return;
		Set<Integer> keys = tasks.keySet();
		for (int key : keys)
		{
			sendMessage(MSG_START_DOWNLOAD, String.valueOf(key), null, null);
			sendMessage(MSG_DOWNLOAD_PROGRESS, String.valueOf(key), "progress", tasks.get(key).lastProgress);
			log("sendTasksStatus " + key);
		}
	}
	
	public void pauseDownloadTask(int id)
	{
		log("pauseDownloadTask " + id);
		// The entry stays in the map here; it is removed only when the task reports completion
		// through the callback.
		if (tasks.containsKey(id))
		{
			tasks.get(id).cancel(false);
		}
		else
		{
			log("task not found!");
		}
	}
	
	/**
	 * One callback object is shared by every task. Each method turns the string id into the
	 * notification id and forwards the event to the client.
	 */
	AsyncDownloadCallback downloadCallback = new AsyncDownloadCallback()
	{
		@Override
		public void onStartDownload(String id)
		{
			log("onStartDownload " + id);
			showDownloadNotification(Integer.valueOf(id), Catalog.getInstance().getItemById(id).title, 0);
			sendMessage(MSG_START_DOWNLOAD, id, null, null);
		}
		@Override
		public void onDownloadProgress(String id, String progress)
		{
			log("onDownloadProgress " + id + " " + progress);
			// progress must be a decimal integer. The bar's maximum is 100, so "40" fills the bar
			// to 40% and shows the text "<title> 40%".
			showDownloadNotification(Integer.valueOf(id), Catalog.getInstance().getItemById(Integer.valueOf(id)).title, Integer.valueOf(progress));
			sendMessage(MSG_DOWNLOAD_PROGRESS, id, "progress", progress);
		}
		@Override
		public void onDownloadComplete(String id, DownloadResult result)
		{
			log("onDownloadComplete " + id + " " + result);
			// The entry is removed before the stop check so that finishing the last task can stop
			// the service.
			tasks.remove(Integer.valueOf(id));
			// The ongoing progress notification is cancelled first. On OK, a dismissable
			// completion notification is then posted under the same id.
			hideDownloadNotification(Integer.valueOf(id));
			
			if (result == DownloadResult.OK)
				showCompleteNotification(Integer.valueOf(id), Catalog.getInstance().getItemById(Integer.valueOf(id)).title);
			
			// The result is sent as the enum name, for example "NOT_ENOUGH_SPACE".
			sendMessage(MSG_STOP_DOWNLOAD, id, "result", result.toString());
			if (tasks.isEmpty() && stopOnComplete)
				stopSelf(); 
		}
	};
	
	private void addDownloadTask(int id, String fileUrl, String filePath)
	{
		log("addDownloadTask " + id + " " + fileUrl + " " + filePath);
		// A start request for an id that is already running acts as a toggle: it pauses that task
		// instead of starting a second one.
		if (tasks.containsKey(id))
		{
			log("task already in map, pause");
			pauseDownloadTask(id);
		}
		else
		{
			tasks.put(id, new DownloadTask(String.valueOf(id), fileUrl, filePath, downloadCallback));
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		isRunning = true;			
		log("DownloadService: created");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		isRunning = false;
		log("DownloadService: destroyed");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}
	
	/**
	 * The notification id equals the task id, so each progress update replaces the previous
	 * notification for that book rather than adding a new one.
	 */
	private void showDownloadNotification(int notificationID, String fileTitle, int progressValue)
	{
		CharSequence tickerText = getString(R.string.loading_notification) + " " + fileTitle;
		long when = System.currentTimeMillis();
		
		CharSequence contentTitle = getString(R.string.loading_notification);
		CharSequence contentText = fileTitle + " " + progressValue + "%";
		
		Notification notification = new Notification(android.R.drawable.stat_sys_download, tickerText, when);
		Intent notificationIntent = new Intent(this, BaseActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;
        // Marked ongoing so the user cannot swipe it away while the download runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.downloading_notification);
	    contentView.setImageViewResource(R.id.ivIcon, android.R.drawable.stat_sys_download);
	    contentView.setTextViewText(R.id.tvTitle, contentTitle);
	    contentView.setTextViewText(R.id.tvText, contentText);
	    contentView.setProgressBar(R.id.pbDownloading, 100, progressValue, false);
	    
	    notification.contentView = contentView;
        
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.notify(notificationID, notification);
	}
	
	private void showCompleteNotification(int notificationID, String fileTitle)
	{		
		CharSequence tickerText = getString(R.string.complete_notification);
		long when = System.currentTimeMillis();
		Context context = getApplicationContext();
		
		CharSequence contentTitle = getString(R.string.complete_notification);
		CharSequence contentText = fileTitle;
		
		Intent notificationIntent = new Intent(this, BaseActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        
        Notification notification = new Notification(android.R.drawable.stat_sys_download_done, tickerText, when);
        // Removed from the status bar when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.notify(notificationID, notification);
	}
	
	private void hideDownloadNotification(int notificationID)
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(notificationID);		
	}
}

/*
 * Runs downloads inside an Android Service. onCreate looks up the foreground APIs by reflection,
 * puts the service in the foreground, and creates the DownloadManager that every public task
 * method delegates to. Clients reach those methods through the LocalBinder returned by onBind.
 * They can also start a download by sending an intent whose data Uri carries a torrent path, which
 * onStart hands to startDownloadTask. mDownloadManager is set only at the end of onCreate, so no
 * delegating method may be called before onCreate has run.
 */
package mobi.rennovik.downloader.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

import mobi.rennovik.downloader.DownloadInfo;

public class DownloadService extends Service
{

	private static final String TAG = "DownloadService";

	public static final int SHOW_TOAST = 1 << 24 | 1 ;

	public static final int EXIT_SERVICE = 1 << 24 | 2;

	private final IBinder mBinder = new LocalBinder();


	DownloadManager mDownloadManager;

    public boolean isClearing = false;

	public class LocalBinder extends Binder
	{
		/**
		 * Returns the running instance itself, so a component bound in the same process calls the
		 * service's methods directly.
		 */
		public DownloadService getService()
		{
			return DownloadService.this;
		}
	}

	//---------------------------------------------------
	//define compatiable backgroud code
	private Method mStartForeground;
	/**
	 * Both handles are null together when either startForeground or stopForeground is missing, so
	 * start and stop always take the same path.
	 */
	private Method mStopForeground;
	/**
	 * Stays null when the platform has no setForeground method.
	 */
	private Method mSetForeground;
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
		    int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
		boolean.class};
	/**
	 * These argument arrays are reused on every reflective call rather than allocated each time.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    private Object[] mSetForegroundArgs = new Object[1];
	private String mDownloadingTorrentName;

	//---------------------------------------------------

	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	public void startReceive() {
		
	}
	
	
	public void stopReceive() {

		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		startReceive() ;
		
		  try {
		        // getMethod finds only public methods, including those inherited from Service,
		        // which is where these are looked up.
		        mStartForeground = getClass().getMethod("startForeground",
		                mStartForegroundSignature);
		        mStopForeground = getClass().getMethod("stopForeground",
		                mStopForegroundSignature);
		    } catch (NoSuchMethodException e) {
		        // Running on an older platform.
		        mStartForeground = mStopForeground = null;
		    }
		    try {
		        mSetForeground = getClass().getMethod("setForeground",
		                mSetForegroundSignature);
		    } catch (NoSuchMethodException e) {
		       //ignore
		    }
		    // Must follow both lookups, because it chooses its path by whether mStartForeground
		    // was found.
		    startForegroundCompat();
		    
		Log.d(TAG, "download service onCreate");
		// Created last, after the service is already in the foreground.
		mDownloadManager = new DownloadManager(this);

	}
	
	void startForegroundCompat() {
	    if (mStartForeground != null) {
	        // If we have the new startForeground API, then use it.
	    	Notification notification = new Notification();
	        // Uses notification id 1 with a blank Notification; stopForegroundCompat passes true
	        // so the notification is removed again.
	        mStartForegroundArgs[0] = Integer.valueOf(1);
	        mStartForegroundArgs[1] = notification;
	        try {
	            // Reflection failures are swallowed, so the service keeps running even if it could
	            // not enter the foreground.
	            mStartForeground.invoke(this, mStartForegroundArgs);
	        } catch (Exception e) {
	            // Should not happen.
	        }
	        return;
	    }
	    // Fall back on the old API.
	    mSetForegroundArgs[0] = Boolean.TRUE;
	    try {
	        mSetForeground.invoke(this, mSetForegroundArgs);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	void stopForegroundCompat() {
	    if (mStopForeground != null) {
	        // If we have the new stopForeground API, then use it.
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	            mStopForeground.invoke(this, mStopForegroundArgs);
	        } catch (Exception e) {
	            // Should not happen.
	        }
	        return;
	    }
	    // Fall back on the old API.
	    mSetForegroundArgs[0] = Boolean.FALSE;
	    try {
			mSetForeground.invoke(this, mSetForegroundArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// A start without data, as from startService(Context), only keeps the service alive. With
		// data, only the Uri path is used, not the full Uri string.
		if (intent != null && intent.getData() != null) {
			startDownloadTask(intent.getData().getPath());
		}
	}

	public long startDownloadTask(String path) {
		// Returns whatever id the manager assigns to the new task.
		return mDownloadManager.addDownloadTask(path);
		
	}
	
	public DownloadInfo[] getDownloadingTasksInfo() {
		return mDownloadManager.getDownloadingTasksInfo() ;
	}
	
	public DownloadInfo[] getHistoryTasksInfo() {
		return mDownloadManager.getHistoryTasks() ;
	}

	public boolean isUrlExist(String url) {
		// Only a positive id counts as present; zero or a negative id means the url is not known.
		return mDownloadManager.getUrlId(url)>0 ;
	}
	
	public void deleteDownloadedUrl(String url) {
		mDownloadManager.clearUrl(url) ;
	}
	
	public void pauseDownloadTask(long id) {
		mDownloadManager.pauseDownloadTask(id) ;
	}
	
	public void resumeDownloadTask(DownloadInfo info) {
		mDownloadManager.resumeDownloadTask(info) ;
	}

	public void stopDownloadTask(long id) {
		mDownloadManager.stopDownloadTask(id) ;
	}
	
	public void stopAllTasks() {
		
		mDownloadManager.stopAllTasks() ;
	}
	
	public int getDownloadTaskStatus(long id) {
		
		return 0 ;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		stopReceive();
		// Leaves the foreground after the receiver is stopped, in the reverse order of onCreate.
		stopForegroundCompat();
		
	}



	public String getTorrentFileName(String path) {
		return mDownloadManager.GetTorrentName(path);
	}
	
  
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	public static void startService(Context context)
	{
		Intent intent = new Intent(context, DownloadService.class);
		// Sends no data, so onStart creates no task.
		context.startService(intent);
	}

	/**
	 * The torrent Uri travels as the intent data. onStart downloads its path.
	 */
	public static void startService(Context context, Uri torrentUri)
	{
		Intent intent = new Intent(context, DownloadService.class);
		intent.setData(torrentUri);
		context.startService(intent);
	}

	public static void stopService(Context context)
	{
		Intent intent = new Intent(context, DownloadService.class);
		// Stopping the service leads the system to call onDestroy.
		context.stopService(intent);
	}

}

/*
 * Owns the running downloads, both plain URL downloads and torrent downloads, and links them to
 * the download database and the save folder on external storage. addDownloadTask and
 * resumeDownloadTask build a task, add it to mTasks and start it. Tasks report back through
 * updateTaskStatus and onTaskFinish, which removes them from the list. The listing methods merge
 * live tasks with database records that are not running, marking the latter with speed -1. Several
 * methods lock on mTasks while reading or changing it, and the torrent session is set up on first
 * use and torn down by stopAllTasks.
 */
package mobi.rennovik.downloader.service;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import mobi.rennovik.downloader.DownloadInfo;
import mobi.rennovik.downloader.OpenFiles;
import mobi.rennovik.downloader.SettingActivity;

public class DownloadManager {
	Context mCtx;
	private static final String TAG = "DownloadManager";
	ArrayList<DownloadTaskInterface> mTasks;
	boolean mInited;
	boolean mTorrentSessionInited = false;
	DownloaderDbHelpler  mDownloadDb;
	/**
	 * Static so the static file-name helpers can build paths; it is set by checkSaveFilePath.
	 */
	static String mSavedFileDir;
    private DownloaderTorrentWrap mTorrent;
    
    public  DownloaderTorrentWrap getTorrentHandle(){
    	return mTorrent;
    }
    
	public DownloadManager (Context ctx) {
		mCtx = ctx;
		mTasks = new ArrayList<DownloadTaskInterface>();
		mTorrent = new DownloaderTorrentWrap();
		init();
	}
	
	/**
	 * mInited records whether the save folder is usable; addDownloadTask refuses to add tasks
	 * without it.
	 */
	void init() {
		// check if saved file path exist
		if (!checkSaveFilePath()) {
			mInited = false;
		}
		else {
			mInited = true;
		}
		
		// init database
		mDownloadDb = DownloaderDbHelpler.getInstance(mCtx);
	}
	
	public String GetTorrentName(String torPath){
		return mTorrent.GetTorrentName(torPath);
	}
	
	/**
	 * The session is configured only once, using the listening port from settings. stopAllTasks
	 * clears the flag, so the next torrent sets the session up again. Returns false when the
	 * wrapper is missing or when AddTorrent reports failure.
	 */
	public boolean startTorrentFile(String torPath){
		if(mTorrent == null){
			return false;
		}
		
		if(!mTorrentSessionInited){
			int port = SettingActivity.getListeningPort(mCtx);
			Log.i(TAG, "get listening port:" + port);
			mTorrent.SetSession(port, 0, 0);
			// setting up some reasonable options
			mTorrent.SetSessionOptions(false, false, false);
			
			mTorrentSessionInited = true;
		}
		return mTorrent.AddTorrent(mSavedFileDir+"/", torPath, 0);
	}

	/**
	 * Builds <external storage>/<package name with dots turned into underscores>_Files; for
	 * example, package a.b.c gives a_b_c_Files. Returns false only when that path exists and is
	 * not a directory. mSavedFileDir is set before this check, whatever its outcome.
	 */
	boolean checkSaveFilePath() {
		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		String saveFilePath = mCtx.getPackageName() + "_Files";
		saveFilePath = saveFilePath.replace('.', '_');
		File sdFile = new File(sdPath, saveFilePath);
		mSavedFileDir = sdFile.getPath();
		if (sdFile.exists()) {
			if (!sdFile.isDirectory()) {
				return false;
			}
		}
		else {
			sdFile.mkdir();
		}
		
		return true;
	}
	
	/**
	 * Recursively looks for a free name by inserting -i before the last dot. "/song.mp3" tries
	 * "/song.mp3", then "/song-1.mp3", then "/song-2.mp3", until one does not exist. The name is
	 * appended to mSavedFileDir with no separator, so it is expected to start with '/'.
	 */
	static public String checkReplaceFile(String fileName, int i) {
		String result = fileName;
		
		if (i != 0) {
			int idx = fileName.lastIndexOf('.');
			if (idx > 0) {
				String prefix = fileName.substring(0, idx);
				String sufix = fileName.substring(idx, fileName.length());
				result = prefix + "-" + i + sufix;
			}
			else {
				// A name without a dot, such as "/file", gets the counter at the end: "/file-1".
				result = fileName + "-" + i;
			}
		}
		File f = new File(mSavedFileDir + result);
		if (f.exists()) {
			result = checkReplaceFile(fileName, i+1);
		}
		else {
			Log.e(TAG, "save to:"+result);
		}
		return result;
	}
	
	static public String makeLocalFileNameForUrl(String url) {
		String str;
		int i = url.lastIndexOf('?');
		if (i > 0) {
			String urlWithoutSearch = url.substring(0,i);
			int idx = urlWithoutSearch.lastIndexOf('/');
			str = urlWithoutSearch.substring(idx);
		}
		else {
			int idx = url.lastIndexOf('/');
			str = url.substring(idx);
		}
		
		str = checkReplaceFile(str, 0);
		
		return str;
	}
	
	long getUrlId(String url) {
		return mDownloadDb.getUrlID(url);
	}
	
	/**
	 * Under the list lock, stops and removes any running task for the url and deletes its database
	 * row; the local file is deleted after that.
	 */
	void clearUrl(String url) {
		DownloadInfo info = mDownloadDb.getDownloadInfoByUrl(url);
		if (info != null) {
			synchronized (mTasks) {
				DownloadTaskInterface t = getDownloadTaskFromId(info.mID);
				if (t != null) {
					t.stopTask();
					mTasks.remove(t);
				}
				mDownloadDb.removeDownloadUrl(url);
			}
			OpenFiles.DeleteFile(info.mLocalFileName);
		}
	}
	
	DownloadTaskInterface getDownloadTaskFromId(long id) {
		DownloadTaskInterface ret = null;
		synchronized (mTasks) {
			for (int i = 0; i < mTasks.size(); i++) {
				if (mTasks.get(i).getDBId() == id) {
					ret = mTasks.get(i);
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Database ids of the running tasks, in list order.
	 */
	long[] getDownloadingTasks() {
		long[] ids = new long[mTasks.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = mTasks.get(i).getDBId();
		}
		return ids;
	}
	
	/**
	 * Running tasks come first with live figures, followed by paused database records. When
	 * nothing is running, only the paused list is returned, and it may be null.
	 */
	DownloadInfo[] getDownloadingTasksInfo() {
		synchronized (mTasks) {
			if (mTasks.size() == 0) {
				return getPausedTasks();
			}
			DownloadInfo[] ids = new DownloadInfo[mTasks.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = new DownloadInfo();
				DownloadInfo info = ids[i];
				DownloadTaskInterface task = mTasks.get(i);
				info.mDownloadUrl = task.getDownloadUrl();
				info.mLocalFileName = task.getLocalFilePath();
				info.mID = task.getDBId();
				info.mFinishedSize = task.getDownloadedFileLength();
				info.mTotalSize = task.getTotalFileLength();
				info.mDownloadSpeed = task.getDownloadSpeed();
			}
			
			DownloadInfo[] pts = getPausedTasks();
			if (pts == null || pts.length == 0) {
				return ids;
			}
			
			DownloadInfo[] res = new DownloadInfo[ids.length + pts.length];
			int i;
			for (i = 0; i < ids.length; i++) {
				res[i] = ids[i];
			}
			for (; i < ids.length + pts.length; i++) {
				res[i] = pts[i-ids.length];
			}
			return res;
		}
	}
	
	DownloadInfo IdToDownloadInfo(long id) {
		DownloadTaskInterface task = getDownloadTaskFromId(id);
		DownloadInfo info = null;
		if (task != null) {
			info = new DownloadInfo();
			info.mDownloadUrl = task.getDownloadUrl();
			info.mLocalFileName = task.getLocalFilePath();
			info.mID = id;
			info.mFinishedSize = task.getDownloadedFileLength();
			info.mTotalSize = task.getTotalFileLength();
			info.mDownloadSpeed = task.getDownloadSpeed();
		}			
		return info;
	}
	
	/**
	 * Database records that are neither complete nor running.
	 */
	DownloadInfo[] getPausedTasks() {
		DownloadInfo[] all = mDownloadDb.getAllRecords();
		return getUnfinishedTasks(all);
	}
	
	/**
	 * Works in two passes: the first counts matches and the second fills an array of exactly that
	 * size. Complete means the finished size equals the total and the total is above 0. Returns
	 * null, not an empty array, when nothing matches.
	 */
	DownloadInfo[] getSuccessfulTasks(DownloadInfo[] tasks) {
		DownloadInfo[] res = null;
		if (tasks != null) {
			int j = 0;
			for (int i = 0; i < tasks.length; i++) {
				if (tasks[i].mFinishedSize == tasks[i].mTotalSize && tasks[i].mTotalSize > 0) {
					j++;
				}
			}
			if (j > 0) {
				res = new DownloadInfo[j];
				j = 0;
				for (int i = 0; i < tasks.length; i++) {
					if (tasks[i].mFinishedSize == tasks[i].mTotalSize && tasks[i].mTotalSize > 0) {
						res[j++] = tasks[i];
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Unfinished means fewer bytes finished than the total, or a total still at 0, with no running
	 * task for that id. The matching records themselves are set to speed -1 to mark them paused.
	 * Returns null when none match.
	 */
	DownloadInfo[] getUnfinishedTasks(DownloadInfo[] tasks) {
		DownloadInfo[] res = null;
		if (tasks != null) {
			int j = 0;
			for (int i = 0; i < tasks.length; i++) {
				if ((tasks[i].mFinishedSize < tasks[i].mTotalSize || tasks[i].mTotalSize == 0)
						&& (getDownloadTaskFromId(tasks[i].mID) == null)) {
					j++;
				}
			}
			if (j > 0) {
				res = new DownloadInfo[j];
				j = 0;
				for (int i = 0; i < tasks.length; i++) {
					if ((tasks[i].mFinishedSize < tasks[i].mTotalSize  || tasks[i].mTotalSize == 0)
							&& getDownloadTaskFromId(tasks[i].mID) == null) {
						tasks[i].mDownloadSpeed = -1;
						res[j++] = tasks[i];
					}
				}
			}
		}
		return res;
	}
	
	DownloadInfo[] getHistoryTasks() {
		DownloadInfo[] all = mDownloadDb.getAllRecords();
		return getSuccessfulTasks(all);
	}
	
	/**
	 * Returns the new database id, or -1 when the save folder is unusable, the url is already in
	 * the database, or the torrent could not be added. A url starting with '/' is treated as a
	 * local torrent file path. Anything else becomes a plain download saved under the unique name
	 * from makeLocalFileNameForUrl.
	 */
	long addDownloadTask(String url) {
		long ret = -1;
		if (!mInited) {
			return ret;
		}
		if (getUrlId(url) > 0) {
			Log.e(TAG, "url +" + url + " exist!");
			return ret;
		}
		DownloadTaskInterface task = null;
		if (url.charAt(0) == '/') {
			if (startTorrentFile(url)) {
				task = new TorrentDownloadTask(this, 
						mSavedFileDir + "/", url);
			}
		}
		else {
			task = new DownloadTask(this,
					mSavedFileDir+makeLocalFileNameForUrl(url), url);
		}

		if (task != null) {
			// Listed before it starts, so a task that ends at once still leaves the list.
			mTasks.add(task);
			task.startTask();
			// The database row is inserted only after the task starts, and its id is then stored
			// on the task.
			task.setDBId(mDownloadDb.insertDownloadTask(task));
			ret = task.getDBId();
		}
		return ret;
	}
	
	/**
	 * The torrent session is aborted after every listed task has been told to stop.
	 */
	public void  stopAllTasks() {
		for (int i = 0; i < mTasks.size(); i++) {
			mTasks.get(i).stopTask();
		}
		if (mTorrentSessionInited) {
			mTorrent.AbortSession();
			mTorrentSessionInited = false;
		}
	}
	
	void  stopDownloadTask(long id) {
		DownloadTaskInterface t = getDownloadTaskFromId(id);
		if (t != null) {
			t.stopTask();
		}
	}
	
	void  pauseDownloadTask(long id) {
		DownloadTaskInterface t = getDownloadTaskFromId(id);
		if (t != null) {
			t.pauseTask();
		}
	}
	
	/**
	 * A task that is still running is simply resumed. Otherwise a new task is built from the
	 * stored url and local file name and reuses the stored id, so no new database row is added.
	 */
	void resumeDownloadTask(DownloadInfo info) {
		if (info == null) {
			return;
		}
		DownloadTaskInterface task = getDownloadTaskFromId(info.mID);
		if (task != null ) {
			task.resumeTask();
		}
		else {
			String url =info.mDownloadUrl;
			if (url.charAt(0) == '/') {
				if (startTorrentFile(url)) {
					task = new TorrentDownloadTask(this, 
							mSavedFileDir, url);
				}
			}
			else {
				task = new DownloadTask(this, info.mLocalFileName, url);
			}
			
			if(task != null){
				task.setDBId(info.mID);
				mTasks.add(task);
				task.startTask();
			}
		}
	}
	
	void updateTaskStatus(DownloadTaskInterface task) {
		mDownloadDb.updateDownloadTaskStatus(task);
	}
	
	/**
	 * Shows a toast only when the task reports its full length as downloaded; in every case the
	 * task leaves the running list.
	 */
	public void onTaskFinish(DownloadTaskInterface task, int reason) {
		if (task.getDownloadedFileLength() == task.getTotalFileLength() &&
				task.getTotalFileLength() > 0) {
			Toast.makeText(mCtx, "finished " + task.getDownloadUrl(), Toast.LENGTH_SHORT).show();
		}
		synchronized(mTasks){
			mTasks.remove(task);
		}
	}
}

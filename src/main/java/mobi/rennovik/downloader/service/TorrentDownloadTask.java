/*
 * Drives one torrent download through the DownloaderTorrentWrap that the manager supplies,
 * checking it once per second on its own looper thread. The constructor starts that thread.
 * startTask looks up the torrent name, adds the torrent, waits for the handler and schedules the
 * first check. Each check writes status through the manager. On the finished or seeding state, a
 * check removes the torrent, reports completion and ends the looper. pauseTask and resumeTask
 * cancel and repost the check, and stopTask removes the torrent and quits the looper.
 */
package mobi.rennovik.downloader.service;

import android.os.Handler;
import android.os.Looper;

public class TorrentDownloadTask implements DownloadTaskInterface {

	DownloadManager mDownloadManager;
	String mTorrentFilePath;
	String mSaveFilePath;
	String mDestFileName;
	/**
	 * Holds -1 until setDBId stores the row id returned by the database insert.
	 */
	long mDBId = -1;
	private boolean mPaused;
	/**
	 * Volatile because DoJobThread writes it while startTask's wait loop reads it from another
	 * thread.
	 */
	private volatile DlTaskHandler mHandler;
	DownloaderTorrentWrap mTorrent;
	private Thread mThread;
	/**
	 * Caches the total size; -1 means it has not been fetched yet.
	 */
	long totalLength = -1;

	/**
	 * One shared instance, so removeCallbacks in pauseTask and stopTask can cancel the pending
	 * check.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			taskMonitor(this);
		}

	};

	public TorrentDownloadTask(DownloadManager manager, String destPath,
			String url) {
		mDownloadManager = manager;
		mTorrentFilePath = url;
		mTorrent = manager.getTorrentHandle();
		// Adds a trailing slash so getLocalFilePath can append the name directly, e.g.
		// "/sdcard/dl" plus "x.iso" gives "/sdcard/dl/x.iso".
		if (destPath.endsWith("/"))
			mSaveFilePath = destPath;
		else
			mSaveFilePath = destPath + "/";

		mThread = new DoJobThread();
		mThread.start();
	}

	private class DlTaskHandler extends Handler {

		public DlTaskHandler() {
			// Built inside DoJobThread after Looper.prepare, so myLooper binds the handler to that
			// worker thread.
			super(Looper.myLooper());
		}
	}

	private class DoJobThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			mHandler = new DlTaskHandler();
			Looper.loop();
		}
	}

	@Override
	public boolean startTask() {
		if (mTorrent == null || mTorrentFilePath == null)
			return false;

		// The name is the key for the speed, progress, state and pause calls; if it is null,
		// nothing is added and the method returns false.
		mDestFileName = mTorrent.GetTorrentName(mTorrentFilePath);
		if (mDestFileName == null)
			return false;

		mTorrent.AddTorrent(mSaveFilePath, mTorrentFilePath, 0);

		// Wait until the worker thread's looper has created the handler.
		while (mHandler == null) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mHandler.postDelayed(mRunnable, 1000);

		mPaused = false;

		return true;
	}

	public String getDownloadedFileName() {
		return mDestFileName;
	}

	@Override
	public String getDownloadUrl() {
		return mTorrentFilePath;
	}

	@Override
	public String getLocalFilePath() {
		return mSaveFilePath + mDestFileName;
	}

	@Override
	public void setDBId(long dbId) {
		this.mDBId = dbId;
	}

	@Override
	public long getDBId() {
		return mDBId;
	}

	@Override
	public long getDownloadSpeed() {
		if (mPaused)
			return -1;
		return mTorrent.GetDownloadSpeed(mDestFileName);
	}

	@Override
	public long getTotalFileLength() {
		// Queries again while the cached value is negative, so a negative answer is retried on the
		// next call.
		if (totalLength < 0)
			totalLength = mTorrent.GetTorrentSize(mTorrentFilePath);
		return totalLength;
	}

	@Override
	public long getDownloadedFileLength() {
		return mTorrent.GetTorrentProgressSize(mDestFileName);
	}

	@Override
	public void stopTask() {
		mTorrent.RemoveTorrent2(mSaveFilePath, mTorrentFilePath);
		mHandler.removeCallbacks(mRunnable);
		// Quitting the looper ends Looper.loop and so lets DoJobThread finish.
		mHandler.getLooper().quit();
		mPaused = true;
	}

	@Override
	public boolean getDownloadErrorFlag() {
		// Torrent tasks report no error, so status updates always write the sizes branch.
		return false;
	}

	void taskMonitor(Runnable r) {
		// Finished or seeding ends monitoring. Status is written before the torrent is removed,
		// then onTaskFinish, and the looper ends; any other state reschedules after one second.
		if (mTorrent.GetTorrentState(mDestFileName) == DownloaderTorrentWrap.STATE_FINISHED
				|| mTorrent.GetTorrentState(mDestFileName) == DownloaderTorrentWrap.STATE_SEEDING) {
			mDownloadManager.updateTaskStatus(this);
			mTorrent.RemoveTorrent2(mSaveFilePath, mTorrentFilePath);
			mDownloadManager.onTaskFinish(this, 0);
			mHandler.getLooper().quit();

		} else {
			mDownloadManager.updateTaskStatus(this);
			mHandler.postDelayed(r, 1000);
		}

	}

	@Override
	public void pauseTask() {
		mTorrent.PauseTorrent(mDestFileName);
		mHandler.removeCallbacks(mRunnable);
		mPaused = true;
	}

	@Override
	public void resumeTask() {
		mTorrent.ResumeTorrent(mDestFileName);
		mHandler.postDelayed(mRunnable, 1000);
		mPaused = false;

	}

}

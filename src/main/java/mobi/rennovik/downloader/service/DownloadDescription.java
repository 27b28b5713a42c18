/*
 * Holds the progress of one file download: its total length, the bytes saved so far across all
 * blocks, and the block records of the threads writing it. Threads report written bytes through
 * addSavedData, which updates both their own block and the file total. A periodic caller runs
 * updateDownloadingSpeed and then checkZeroSpeed to sample speeds and prod stalled threads. A
 * thread's record leaves the list when the thread exits with its block finished.
 */
package mobi.rennovik.downloader.service;

import android.util.Log;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadDescription {
	static final String TAG = "FileDownloadDescription";
	long mFileSize;
	String mFilePath;
	String mUrl;
	File mCfgFile;
	
	long mSavedSize;
	// Copied on write: the screen reads the speeds while the task's thread adds and removes blocks.
	CopyOnWriteArrayList<DownloadBlockRecord> mRecordsList;
	
	public DownloadDescription(String url, String tmpFile) {
		mUrl = url;
		mFilePath = tmpFile;
		mRecordsList = new CopyOnWriteArrayList<DownloadBlockRecord>();
		mSavedSize = 0;
		// Side file next to the temp file, named by appending ".dcfg".
		mCfgFile = new File(tmpFile + ".dcfg");
	}
	
	public void setFileLength(long size) {
		Log.e(TAG, "set file length:"+size);
		mFileSize = size;
	}
	
	public void addDownloadBlock(DownloadBlockRecord record) {
		mRecordsList.add(record);
	}
	
	/**
	 * Finds the thread's own block by identity, so the thread must have been registered with
	 * addDownloadBlock first.
	 */
	public void addSavedData(DownloadThread thread, int len) {
		DownloadBlockRecord r = findRecord(thread);
		r.addWrittenIdx(len);
		mSavedSize += len;
	}
	
	public long getDownloadedSize() {
		return mSavedSize;
	}
	
	public long getTotalSize() {
		return mFileSize;
	}
	
	/**
	 * True once the saved bytes reach the file length and at least one byte was saved. While the
	 * length is still 0, any saved data counts as done.
	 */
	public boolean isDownloadFinished() {
		if ( mSavedSize >= mFileSize && mSavedSize > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Matches by object identity and returns the first record for that thread, or null.
	 */
	DownloadBlockRecord findRecord(DownloadThread thread) {
		for (DownloadBlockRecord r : mRecordsList) {
			if (r.getDlThread() == thread) {
				return r;
			}
		}
		return null;
	}
	
	/**
	 * Sum of the per-block speeds from the latest updateDownloadingSpeed pass.
	 */
	public long getTaskDownloadSpeed() {
		long speed = 0;
		for (DownloadBlockRecord r : mRecordsList) {
			speed += r.getDownloadSpeed();
		}
		return speed;
	}
	
	DownloadBlockRecord findRecord(int id) {
		for (DownloadBlockRecord r : mRecordsList) {
			if (r.getBlockId() == id) {
				return r;
			}
		}
		return null;
	}
	
	public void updateDownloadingSpeed() {
		for (DownloadBlockRecord r : mRecordsList) {
			r.updateDownloadingSpeed();
		}
	}
	
	/**
	 * The timeout is counted in update passes, because a block's counter rises once for each pass
	 * with no progress.
	 */
	public void checkZeroSpeed() {
		for (DownloadBlockRecord r : mRecordsList) {
			if (r.getZeroSpeedCounter() >= DownloadTask.getDownloadTimeout()) {
				// block stalled for too long: let its thread check itself
				r.mDlThread.checkSelf();
			}
		}
	}
	
	/**
	 * The loop iterates over a snapshot, so removing an element inside it does not disturb the
	 * iteration.
	 */
	void removeRecord(DownloadBlockRecord r) {
		for (DownloadBlockRecord dr : mRecordsList) {
			if (dr == r) {
				mRecordsList.remove(r);
				break;
			}
		}
	}
	
	/**
	 * Records of threads that stop before finishing their block stay in the list.
	 */
	public void notifyDownloadThreadExit(DownloadThread th, int reason) {
		DownloadBlockRecord r = findRecord(th);
		if (r != null && r.isFinished()) {
			removeRecord(r);
		}
	}
}

/*
 * Tracks one byte range of a download and the DownloadThread writing it: where the range starts,
 * how long it is, how far writing has got, and a sampled speed. DownloadDescription keeps these
 * records and feeds written byte counts to addWrittenIdx. It also periodically calls
 * updateDownloadingSpeed and checks the resulting zero-speed counter to spot a stalled block.
 */
package mobi.rennovik.downloader.service;

public class DownloadBlockRecord {
	static final String TAG = "DownloadBlockRecord";
	/**
	 * Shared counter that gives each new record the next id, starting from 0.
	 */
	static int RECORD_INDEX = 0;
	long mStartPos;
	long mBlockSize;
	boolean mFinished;
	/**
	 * Absolute file offset just past the last written byte; it starts equal to mStartPos.
	 */
	long mWrittenIdx;
	int mBlockId;
	
	int mZeroSpeedCounter = 0;
	long mLastLength = 0;
	long mDownloadSpeed;
	
	DownloadThread mDlThread;
	
	public boolean isFinished() {
		return mFinished;
	}

	public DownloadBlockRecord(DownloadThread th,long blockIdx,long blockSize) {
		mBlockId =  RECORD_INDEX++;
		mBlockSize = blockSize;
		mDlThread = th;
		mFinished = false;
		mWrittenIdx = mStartPos = blockIdx;
		mDownloadSpeed = 0;
	}
	
	/**
	 * Changes the size only when endPos lies after the start. A start of 1000 with endPos 3000
	 * gives size 2000; an endPos at or before 1000 leaves the size unchanged.
	 */
	public void repairBlockSize(long endPos) {
		if (endPos > mStartPos) {
			mBlockSize = endPos - mStartPos;
		}
	}
	
	/**
	 * The block is finished once writing reaches start plus size. For example, with start 1000 and
	 * size 500, writes totalling 500 bring the index to 1500. A block of size 0 never finishes
	 * here.
	 */
	public void addWrittenIdx(long size) {
		mWrittenIdx += size;
		if (mWrittenIdx >= mStartPos + mBlockSize && mBlockSize > 0) {
			mFinished = true;
		}
	}
	
	public long getWrittenSize() {
		return mWrittenIdx - mStartPos;
	}
	
	public long getBlockSize() {
		return mBlockSize;
	}
	
	public long getStartPosition() {
		return mStartPos;
	}
	
	public int getBlockId() {
		return mBlockId;
	}
	
	/**
	 * Speed is how much the thread's downloaded length grew since the previous call, so its unit
	 * is bytes per call interval: 4096 then 6144 gives 2048. Each call with no growth raises the
	 * counter, and any growth resets it to 0.
	 */
	public void updateDownloadingSpeed() {
		mDownloadSpeed = mDlThread.getDownloadedLength() - mLastLength;
		mLastLength = mDlThread.getDownloadedLength();
		
		if (mDownloadSpeed == 0) {
			mZeroSpeedCounter++;
		}
		else {
			mZeroSpeedCounter = 0;
		}
	}
	
	public int getZeroSpeedCounter() {
		return mZeroSpeedCounter;
	}
	
	public long getDownloadSpeed() {
		return mDownloadSpeed;
	}
	
	public DownloadThread getDlThread() {
		return  mDlThread;
	}
}

/*
 * Downloads one url into a local file using up to MAX_THREAD_NUM HTTP range readers, while a
 * private looper thread serializes every file write and thread-exit report. The constructor starts
 * DoJobThread, whose handler receives MSG_WRITE_DATA from writeData and MSG_THREAD_FINISH from
 * notifyThreadExit. startTask waits for that handler, recreates the file, and launches a first
 * reader of unknown size. That reader calls reportUrlSize, which sizes the file and spawns the
 * other readers. A monitor runnable polls every 500 ms, and the looper quits on completion or once
 * a stop has drained all readers.
 */
package mobi.rennovik.downloader.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DownloadTask implements DownloadTaskInterface
{

	static final String TAG = "DownloadTask";
	/**
	 * DownloadThread multiplies this by 30000 to get its connect timeout in milliseconds.
	 */
	static final int DOWNLOAD_TIME_OUT = 10;
	/**
	 * 65536 bytes is the smallest range worth giving to a separate reader.
	 */
	static final int MIN_THREAD_SIZE = 64 * 1024;
	static final int MSG_WRITE_DATA = (1 << 16) + 1;
	static final int MSG_THREAD_FINISH = (1 << 16) + 2;
	static final int MSG_EXIT_LOOPER = (1 << 16) + 3;
	
	int MAX_THREAD_NUM = 3;

	DoJobThread mThread;
	/**
	 * Volatile because DoJobThread writes it while startTask polls it from the caller's thread.
	 */
	private volatile DlTaskHandler mHandler;

	long lastWriteFilePos = 0;
	long mDBId = -1;

	boolean requestStop = false;
	boolean mDownloadErrFlag = false;
	String mFilePath;
	String mUrl;

	DownloadThread[] mDownloadThreadsPool;
	RandomAccessFile mOutStream;
	DownloadManager mDownloadManager;
	DownloadDescription mFileDescript;
	
	
	/**
	 * Carries a private copy of the bytes, their file offset and the reader they came from.
	 */
	private class WriteFileData
	{
		public WriteFileData(DownloadThread th, long start, byte[] buff)
		{
			startPos = start;
			buffer = buff;
			mThread = th;
		}

		long startPos;
		byte[] buffer;
		DownloadThread mThread;
	}

	private class DoJobThread extends Thread
	{
		public void run()
		{
			// The looper must exist before the handler, whose constructor binds to
			// Looper.myLooper() on this thread.
			Looper.prepare();
			mHandler = new DlTaskHandler();
			Looper.loop();
		}
	}
	
	private class DlTaskHandler extends Handler
	{
		public DlTaskHandler()
		{
			super(Looper.myLooper());
		}
		

		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{ 
			case MSG_WRITE_DATA:
				WriteFileData filedata = (WriteFileData)msg.obj;
				byte[] buffer = filedata.buffer;
				long writePos = filedata.startPos;
				try
				{
					// Seek and write must not interleave between readers; they are safe from that
					// only because every write runs on this one thread.
					mOutStream.seek(writePos);
					mOutStream.write(buffer);
					lastWriteFilePos = mOutStream.getFilePointer();
					// Credits the bytes to the reader's block, which is what the monitor's
					// completion check relies on.
					mFileDescript.addSavedData(filedata.mThread, buffer.length);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				break;
			case MSG_THREAD_FINISH:
				DownloadThread thread = (DownloadThread)msg.obj;
				// The code is 0 when the reader ended normally and -1 otherwise.
				int code = msg.arg1;

				// A null pool means reportUrlSize never ran: the first thread exited before the
				// size was known. The task is then flagged as failed and finished with -1, and
				// its file and looper are closed as after a stop.
				if (mDownloadThreadsPool == null)
				{
					mDownloadErrFlag = true;
					mDownloadManager.updateTaskStatus(DownloadTask.this);
					mDownloadManager.onTaskFinish(DownloadTask.this, -1);
					mHandler.sendEmptyMessage(MSG_EXIT_LOOPER);
				}
				else
				{
					removeDownloadThread(thread);
					// A thread that failed leaves its block incomplete: the task is flagged as
					// failed and paused.
					if (code != 0 && !requestStop)
					{
						mDownloadErrFlag = true;
						pauseTask();
					}
					// The looper exits only after the last reader of a stopped task has cleared
					// its slot.
					if (requestStop && getDownloadThreadNum() == 0)
					{
						mHandler.sendEmptyMessage(MSG_EXIT_LOOPER);
					}
				}
				// The description is told of the exit in every branch.
				mFileDescript.notifyDownloadThreadExit(thread, code);
				break;
			case MSG_EXIT_LOOPER:
				try{
				mOutStream.close();
				mDownloadManager.updateTaskStatus(DownloadTask.this);
				// Finish code 0 is reported even when the exit follows a stop.
				mDownloadManager.onTaskFinish(DownloadTask.this, 0);
				}catch(Exception e){e.printStackTrace();}
				// Keeps the monitor from running again after the file is closed, and ends the looper.
				mHandler.removeCallbacks(mRunnable);
				Looper.myLooper().quit();
				break;
			default:
				break;
			}
		}
	}

	
	public DownloadTask(DownloadManager downloadManager, String savefilePath, String url)
	{
		mDownloadManager = downloadManager;
		mFilePath = savefilePath;
		mUrl = url;
		// The handler thread starts here so that mHandler is ready, or soon ready, by the time
		// startTask needs it.
		mThread = new DoJobThread();
		mThread.start();
		mFileDescript = new DownloadDescription(url, savefilePath);
	}
	
	public boolean getDownloadErrorFlag(){
		return mDownloadErrFlag ;
	}
	public void addDownloadBlock(DownloadBlockRecord blkRec)
	{
		mFileDescript.addDownloadBlock(blkRec);
	}

	
	public static int getDownloadTimeout()
	{
		return DOWNLOAD_TIME_OUT;
	}
	public String getDownloadUrl()
	{
		return mUrl;
	}

	public String getLocalFilePath()
	{
		return mFilePath;
	}
	public void setDBId(long dbid)
	{
		mDBId = dbid;
	}
	
	public long getDBId()
	{
		return mDBId;
	}
	
	public long getDownloadSpeed()
	{
		if (requestStop)
		{
			// Returns -1 once a stop is requested.
			return -1;
		}
		return mFileDescript.getTaskDownloadSpeed();
	}
	public long getTotalFileLength()
	{
		return mFileDescript.getTotalSize();
	}
	public long getDownloadedFileLength()
	{
		return mFileDescript.getDownloadedSize();
	}
	
	
	
	private Runnable mRunnable = new Runnable(){
		public void run()
		{
			taskMonitor(this);
		}
	};

	/**
	 * Runs on the handler thread and reposts itself every 500 ms. After a stop it neither updates
	 * nor reposts, which ends the polling.
	 */
	void taskMonitor(Runnable r)
	{
		if (!requestStop)
		{
			mFileDescript.updateDownloadingSpeed();

			if (!mFileDescript.isDownloadFinished())
			{
				mHandler.postDelayed(r, 500);
			}
			else
			{
				//file download finished.
				try
				{
					mOutStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// On completion the looper is quit directly, without going through
				// MSG_EXIT_LOOPER.
				mDownloadManager.onTaskFinish(this, 0);
				mHandler.getLooper().quit();
			}
			mDownloadManager.updateTaskStatus(this);
		}
	}

	/**
	 * Counts the non-null slots, giving 0 before the pool exists.
	 */
	int getDownloadThreadNum()
	{
		int res = 0;
		if (mDownloadThreadsPool == null)
		{

		}
		else
		{
			for (int i = 0; i < mDownloadThreadsPool.length; i++)
			{
				if (mDownloadThreadsPool[i] != null)
					res += 1;
			}
		}
		return res;
	}

	void removeDownloadThread(DownloadThread thread)
	{
		if (mDownloadThreadsPool != null)
		{
			for (int i = 0; i < mDownloadThreadsPool.length; i++)
			{
				if (mDownloadThreadsPool[i] == thread)
				{
					mDownloadThreadsPool[i] = null;
				}
			}
		}
	}
	

	public void stopTask()
	{
		// Before the size is reported there is no pool, so nothing is flagged or stopped. Each
		// stopped reader leaves its read loop and then reports MSG_THREAD_FINISH.
		if (mDownloadThreadsPool != null)
		{
			requestStop = true;
			for (int i = 0; i < mDownloadThreadsPool.length; i++)
			{
				if (mDownloadThreadsPool[i] != null)
					mDownloadThreadsPool[i].stop();
			}
		}
	}
	
	public boolean startTask()
	{
		try
		{
			File file = new File(mFilePath);
			if (!file.exists())
			{
				if (!file.getParentFile().exists())
				{
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
			}
			else
			{
				// An existing file is deleted and recreated, so every start, including resumeTask,
				// begins with an empty file.
				file.delete();
				file.createNewFile();
			}
			mOutStream = new RandomAccessFile(file, "rw");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		// wait until the handler thread has created its handler
		while (mHandler == null)
		{
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		// The monitor first runs one second after the start.
		mHandler.postDelayed(mRunnable, 1000);
		// The constructor starts its own thread. A size of -1 sends no Range header, and the
		// reader calls reportUrlSize once headers arrive.
		new DownloadThread(this, mUrl, 0, -1);

		return true;
	}

	void spawnDownloadThread(DownloadThread[] pool, int idx, int length, long blockSize)
	{
		// length is an exclusive end index, not a count. For example, idx 1, length 2 and
		// blockSize 65536 create a single reader at 65536.
		long lastPos = idx * blockSize;
		for (int i = idx; i < length; i++)
		{
			pool[i] = new DownloadThread(this, mUrl, lastPos, blockSize);
			lastPos += blockSize;
		}
	}

	/**
	 * called in sub-thread by the first download thread to report the file size;
	 * spawns the other download threads and returns the first thread's block size.
	*/
	public long reportUrlSize(DownloadThread firstT, long size)
	{

		// A size of zero or less, such as -1 for a missing Content-Length, leaves the file length
		// unset.
		if (size > 0)
		{
			try
			{
				mOutStream.setLength(size);
				mFileDescript.setFileLength(size);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		mDownloadManager.updateTaskStatus(this);
		
		long blockSize;
		int blocks;
		//block size less than 64kB,just use one thread to download 
		if (size < MIN_THREAD_SIZE)
		{
			// For size 40000 or -1, one reader handles everything and the returned blockSize
			// equals size; with -1, that reader reads until the stream ends.
			mDownloadThreadsPool = new DownloadThread[1];
			mDownloadThreadsPool[0] = firstT;
			blockSize = size;
		}
		else
		{
			//block size more than 64kB,try to divide downloading task
			if (size < MIN_THREAD_SIZE * MAX_THREAD_NUM)
			{
				// For size 150000: 150000/65536 gives 2, and 131072 < 150000 raises it to 3.
				// Readers at 0 and 65536 take 65536 bytes each, and the last reader at 131072
				// takes 18929.
				blocks = (int)size / MIN_THREAD_SIZE;
				if (blocks * MIN_THREAD_SIZE < size) blocks++;
				
				mDownloadThreadsPool = new DownloadThread[blocks];
				mDownloadThreadsPool[0] = firstT;
				spawnDownloadThread(mDownloadThreadsPool, 1, blocks - 1, MIN_THREAD_SIZE);
				mDownloadThreadsPool[blocks - 1] = new DownloadThread(this, mUrl, MIN_THREAD_SIZE * (blocks - 1), size - MIN_THREAD_SIZE * (blocks - 1) + 1);
				blockSize = MIN_THREAD_SIZE;
			}
			else
			{
				//block size more than 64kB * thread_num ,use thread_num's threads to download
				mDownloadThreadsPool = new DownloadThread[MAX_THREAD_NUM];
				mDownloadThreadsPool[0] = firstT;
				// For size 300000: blockSize is 100000, reader 1 starts at 100000 with 100000
				// bytes, and reader 2 starts at 200000 with 100001. The first reader learns its
				// 100000 from the return value.
				blockSize = size / MAX_THREAD_NUM;
				if (MAX_THREAD_NUM >= 2)
				{
					spawnDownloadThread(mDownloadThreadsPool, 1, MAX_THREAD_NUM - 1, blockSize);
					mDownloadThreadsPool[MAX_THREAD_NUM - 1] = new DownloadThread(this, mUrl, blockSize * (MAX_THREAD_NUM - 1), size - blockSize * (MAX_THREAD_NUM - 1) + 1);
				}
			}
		}
		return blockSize;
	}
	
	public void writeData(DownloadThread th, byte[] buffer, int size, long startPos)
	{
		// The copy is needed because DownloadThread reuses its staging buffer right after this
		// call returns.
		byte[] buffCpy = new byte[size];
		System.arraycopy(buffer, 0, buffCpy, 0, size);
		Message msg = mHandler.obtainMessage(MSG_WRITE_DATA, new WriteFileData(th, startPos, buffCpy));
		mHandler.sendMessage(msg);
	}
	public void notifyError(DownloadThread thread, int errcode)
	{

	}
	
	public void notifyThreadExit(DownloadThread th, int code)
	{
		Message msg = mHandler.obtainMessage(MSG_THREAD_FINISH, code, 0, th);
		mHandler.sendMessage(msg);
	}


	public void pauseTask()
	{
		stopTask();
		// Finish is reported at once, without waiting for the readers to exit.
		mDownloadManager.onTaskFinish(this,  0);
	}



	public void resumeTask()
	{
		// Clearing the flag lets the monitor run again after the restart.
		requestStop = false;
		startTask();
		
	}

}

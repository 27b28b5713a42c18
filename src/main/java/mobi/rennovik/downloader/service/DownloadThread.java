package mobi.rennovik.downloader.service;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Not a Thread itself. The constructor calls start(), which runs downloadHttpUrl on a new thread,
 * so creating one begins downloading.
 */
public class DownloadThread
{
	DownloadTask mTask;
	static final int INIT_DL_BUFFER_SIZE = 1024 * 32;
	static final String TAG = "DownloadThread";
	long mStartPos;
	long mBlockSize;
	String mUrl;
	volatile boolean mReqStop = false;

	//read preformance enhancement
	byte[] mDownloadingBuffer;
	int mCurWritePos;
	long mTotalRead, mTotalWrite;
	DownloadBlockRecord mRecord;
	
	public DownloadThread(DownloadTask task, String url, long startPos, long size)
	{
		mTask = task;
		mStartPos = startPos;
		mBlockSize = size;
		mUrl = url;
		mDownloadingBuffer = new byte[INIT_DL_BUFFER_SIZE];
		mCurWritePos = 0;
		mTotalRead = 0;
		mTotalWrite = 0;
		if (size > 0 )
		{
			mRecord = new DownloadBlockRecord(this, startPos, size);
		}
		else
		{
			mRecord = new DownloadBlockRecord(this, startPos, -1);
		}
		// The block is registered with the task before any data can arrive.
		task.addDownloadBlock(mRecord);
		start();
	}

	/**
	 * 
	 * @param buffer
	 * @param size
	 * @return true if write buffer success, false if write buffer reached end of file.
	 */
	boolean writebuffer(byte[] buffer, int size)
	{
		// Bytes read past the block end are dropped before they are staged. For example, block
		// 65536 with 66000 read drops the final 464 bytes.
		if (mBlockSize > 0 && mTotalRead + size > mBlockSize)
		{
			size = (int)(mBlockSize - mTotalRead);
		}
		// The strict < sends a chunk that exactly fills the buffer to the flush branch. This
		// requires size <= INIT_DL_BUFFER_SIZE, which holds for the 1024-byte reads below.
		if(mCurWritePos + size < INIT_DL_BUFFER_SIZE)
		{
			System.arraycopy(buffer, 0, mDownloadingBuffer, mCurWritePos, size);
			mCurWritePos += size;
		}
		else 
		{
			int left = INIT_DL_BUFFER_SIZE - mCurWritePos;
			System.arraycopy(buffer, 0, mDownloadingBuffer, mCurWritePos, left);
			// File offset = block start + bytes already handed to the task.
			mTask.writeData(this, mDownloadingBuffer, INIT_DL_BUFFER_SIZE, mTotalWrite + mStartPos);
			mTotalWrite += INIT_DL_BUFFER_SIZE;
			mCurWritePos = 0;

			System.arraycopy(buffer, left, mDownloadingBuffer, 0, size - left);
			mCurWritePos = size - left;
		}
		mTotalRead += size;
		// At the block end the staged bytes are written. Returning false ends the read loop.
		if ( mBlockSize > 0 && mTotalRead >= mBlockSize)
		{
			int valid = (int)(mTotalRead - mBlockSize);
			mTask.writeData(this, mDownloadingBuffer, mCurWritePos - valid, mTotalWrite + mStartPos);
			mTotalWrite += mCurWritePos;
			mCurWritePos = 0;
			return false;
		}
		return true;
	}
	
	void flushBuffer()
	{
		if (mCurWritePos > 0)
		{
			mTask.writeData(this, mDownloadingBuffer, mCurWritePos, mTotalWrite + mStartPos);
			mTotalWrite += mCurWritePos;
		}
	}

	void downloadHttpUrl()
	{
		
		HttpURLConnection httpConn = null;  
		int code = -1;
		try
		{
			URL url = new URL(mUrl);
			httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			
			if (mBlockSize > 0)
			{
				// The Range end is inclusive. Start 65536 with size 65536 gives
				// bytes=65536-131071.
				httpConn.setRequestProperty("Range", "bytes=" + mStartPos + "-" + ((mBlockSize + mStartPos) - 1));
			}

			// 10 * 30000 = 300000 ms connect timeout.
			httpConn.setConnectTimeout(DownloadTask.getDownloadTimeout() * 30000) ;
			httpConn.setAllowUserInteraction(true);
			if (httpConn.getResponseCode() != 200 && httpConn.getResponseCode() != 206)
			{
				Log.e(TAG, "error thread:" + this + " code :" + httpConn.getResponseCode());
				mTask.notifyError(this, httpConn.getResponseCode());
				return;
			}
			//get blocksize from entity
			if (mBlockSize < 0)
			{
				// Only the first thread (block size -1) reaches this. reportUrlSize spawns the
				// other threads and returns this thread's slice.
				String length = httpConn.getHeaderField("Content-Length");
				long totalSize = length == null ? -1 : Long.parseLong(length);
				//return recalculate blocksize
				mBlockSize = mTask.reportUrlSize(this, totalSize);
				if (mBlockSize > 0)
				{
					mRecord.repairBlockSize(mBlockSize);
				}
				
				String raw = httpConn.getHeaderField("Content-Disposition");
				if (raw != null && raw.indexOf("=") != -1) {
					String fileName = raw.substring(raw.indexOf("=") + 1);
					Log.e("Download thread", "filename:" + fileName);
				}
			}
			InputStream input = httpConn.getInputStream();
			byte[] buffer = new byte[1024];
			int readlen = 0;
			// A server that ignores Range answers 200 with the whole file, so the bytes before
			// this block are read past.
			long skip = httpConn.getResponseCode() == 200 ? mStartPos : 0;
			while (skip > 0 && !mReqStop
					&& (readlen = input.read(buffer, 0, (int)Math.min(skip, buffer.length))) != -1)
			{
				skip -= readlen;
			}
			// Stop is cooperative and is checked once per read.
			while ((readlen = input.read(buffer)) != -1 && !mReqStop)
			{
				if(!writebuffer(buffer, readlen))
				{
					break;
				}
			}
			input.close();
			code = 0;
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}catch(ProtocolException e){
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}finally{
			
			// Runs on every exit path, including errors and the early return. Staged bytes are
			// flushed and the exit is always reported, so the task can clear this thread's slot;
			// its code is -1 when the block did not end normally.
			if(httpConn != null)  
			{  
			    httpConn.disconnect();  
			}  
			flushBuffer();
			mTask.notifyThreadExit(this, code);
		}
	}


	
	/**
	 * runs the download on a new background thread
	 */
	public boolean start()
	{
		Thread ckThread = new Thread(null, new Runnable()
		{
			public void run()
			{
				downloadHttpUrl();
			}
		}, "DoJob");
		ckThread.start();

		return true;
	}

	public void stop()
	{
		mReqStop = true;
	}
	
	public long getDownloadedLength()
	{
		return mTotalRead;
	}
	public void checkSelf()
	{
		
	}
	

}

package mobi.rennovik.downloader.service;

/**
 * Contract between DownloadManager and a task. Start, stop and pause are non-blocking, and
 * progress reaches the manager through callbacks.
 */
public interface DownloadTaskInterface {

	String getDownloadUrl();
	String getLocalFilePath();
	/**
	 * set a specific id of the task
	 * @param dbId
	 */
	public void setDBId(long dbId) ;
	public long getDBId() ;
	public long getDownloadSpeed();
	
	
	public long getTotalFileLength() ;
	public long getDownloadedFileLength() ;
	
	/**
	 * start to download task. non blocking. use monitor thread to notify
	 * change to DownloadManager
	 * @return - false for task is certainly invalid
	 */
	public boolean startTask();
	/**
	 * non blocking
	 * stop task
	 */
	public void stopTask();
	
	/**
	 * non blocking pause task
	 */
	void pauseTask() ;
	
	void resumeTask() ;
	/**
	 * @return true if the download failed
	 */
	boolean getDownloadErrorFlag() ;
}

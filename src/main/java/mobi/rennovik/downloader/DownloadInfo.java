/*
 * Holds one download's state in public mutable fields read directly by the list adapters. A URL
 * starting with '/' is taken as a local torrent path, and an empty URL makes that check throw.
 */
package mobi.rennovik.downloader;

public class DownloadInfo {
	public String mDownloadUrl;
	public String mLocalFileName;
	public long   mFinishedSize;
	public long   mTotalSize;
	public long   mDownloadSpeed;
	public long   mLastModified;
	public long   mID;
	
	public boolean isLocalTorrentFile(){
		return mDownloadUrl != null && mDownloadUrl.charAt(0) == '/';
	}
}

/*
 * Feeds a ListView of active downloads from a DownloadInfo array that the caller owns and can
 * replace through updateDownloadInfo. Each row shows the file name, total and finished sizes,
 * speed and a progress bar. The row's status icon carries the pause or resume listener supplied by
 * the activity, with the row position in its tag so the shared listener can find the item. sort
 * reorders the array in place, newest first, and notifies the list.
 */
package mobi.rennovik.downloader;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadListAdapter extends BaseAdapter {
	public final static String TAG = "DownloadListAdapter";

	DownloadInfo[] itemList = null;
	private LayoutInflater inflater = null;
	View.OnClickListener mOnClickListenerPause;
	View.OnClickListener mOnClickListenerResume;
	/**
	 * Layout resource inflated for each new row; it must contain every view id looked up in
	 * getView.
	 */
	int id;
	Context context;

	public DownloadListAdapter(Activity mainActivity, View.OnClickListener onclick,
			View.OnClickListener onclickResume, DownloadInfo[] itemList, int id) {

		this.itemList = itemList;
		this.mOnClickListenerPause = onclick;
		this.mOnClickListenerResume = onclickResume;
		this.id = id;
		inflater = (LayoutInflater) mainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		context = mainActivity;
	}

	/**
	 * Replaces the array without calling notifyDataSetChanged, so the caller must notify, or call
	 * sort, before the list redraws.
	 */
	public void updateDownloadInfo(DownloadInfo[] itemList) {
		this.itemList = itemList;
	}

	@Override
	public int getCount() {
		// A null array makes this throw NullPointerException.
		return itemList.length;
	}

	/**
	 * Return the DownloadInfo at the given position.
	 */
	@Override
	public Object getItem(int position) {
		return itemList[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the array is reordered or replaced.
		return position;
	}

	public static final int SORT_BY_SIZE_DESC = 0;
	public static final int SORT_BY_SIZE_ASC = 1;
	public static final int SORT_BY_NAME_ASC = 2;
	public static final int SORT_BY_NAME_DESC = 3;

	/**
	 * Sorts the shared array in place, so after the redraw a position stored in a row tag refers
	 * to the new order.
	 */
	public void sort(int sortType) {
		sort();
		notifyDataSetChanged();
	}

	/**
	 * Bubble sort walking from the end toward i. With mLastModified values [5, 9, 7], pass 0 keeps
	 * (9, 7) and swaps (5, 9) to give [9, 5, 7], and pass 1 swaps (5, 7) to give [9, 7, 5]. Equal
	 * timestamps never swap, so they keep their order.
	 */
	private void sort() {
		if (itemList != null) {
			for (int i = 0; i < itemList.length - 1; i++) {
				for (int j = itemList.length - 2; j >= i; j--) {
					if (compare(itemList[j], itemList[j + 1]))
						swap(itemList, j, j + 1);
				}
			}
		}
	}

	private boolean compare(DownloadInfo info1, DownloadInfo info2) {
		boolean swap = false;
		if (info1.mLastModified < info2.mLastModified){
			swap = true;
		}
		return swap;
	}

	private void swap(DownloadInfo[] infos, int idx1, int idx2) {
		DownloadInfo obj1 = infos[idx1];
		infos[idx1] = infos[idx2];
		infos[idx2] = obj1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Rows are recycled, so every listener, tag, image and text below is set again on each
			// call.
			convertView = inflater.inflate(id, null);
		}
		
		
		TextView fileNameTextView = (TextView) convertView.findViewById(R.id.file_name);
		TextView totalSizeTextView = (TextView) convertView.findViewById(R.id.file_size);
		TextView downloadPercentTextView = (TextView) convertView.findViewById(R.id.download_percent);
		TextView downloadSpeedTextView = (TextView) convertView.findViewById(R.id.download_speed);
		final ImageView statusImage = (ImageView) convertView.findViewById(R.id.download_status_icon);
		ProgressBar progressBarView = (ProgressBar)convertView.findViewById(R.id.download_progress);
		final DownloadInfo info = (DownloadInfo) getItem(position);
		
		//设置 download status image
		if(info.mDownloadSpeed == -1){
			// A speed of -1 marks a paused download, whose icon resumes it; every other value gets
			// the pause icon and listener.
			statusImage.setOnClickListener(mOnClickListenerResume);
			statusImage.setImageResource(R.drawable.item_btn_start);
		}else{
			statusImage.setOnClickListener(mOnClickListenerPause);
			statusImage.setImageResource(R.drawable.item_btn_pause);
		}
		// The position tag is how the shared listeners know which item was tapped.
		statusImage.setTag(position);
		
		//设置进度条
		int percent = (int) (((double) info.mFinishedSize / (double) info.mTotalSize) * 100);
		
		//设置文件名称
		int idx = info.mLocalFileName.lastIndexOf('/');
		// The check is idx > 0, not >= 0, so a name whose only slash is at the start, such as
		// "/a.mp4", is shown whole, while "/sdcard/a.mp4" shows "a.mp4".
		if (idx > 0) {
			String str = info.mLocalFileName.substring(idx + 1);
			fileNameTextView.setText(str);
		} else {
			fileNameTextView.setText(info.mLocalFileName);
		}
		
		//设置文件大小
		totalSizeTextView.setText(Utils.formatSize(info.mTotalSize));
		//设置下载进度 
		downloadPercentTextView.setText(Utils.formatSize(info.mFinishedSize));
		
		//设置下载速度
		if(info.mDownloadSpeed >= 0){
			// Any non-negative speed is shown per second; a negative one shows "Paused".
			downloadSpeedTextView.setText(Utils.formatSize(info.mDownloadSpeed) + "/S");
		}else{
			downloadSpeedTextView.setText("Paused");
		}
		
		// percent is finished over total times 100, truncated, so 250 of 1000 gives 25. A total of
		// 0 yields NaN or infinity in double, which the int cast turns into 0 or
		// Integer.MAX_VALUE.
		progressBarView.setProgress(percent);


		return convertView;
	}

}

/*
 * Feeds a ListView of finished downloads from a DownloadInfo array, showing name, total size and
 * last-modified date for each. The status icon on every row carries the delete listener passed in
 * by the activity, with the row position in its tag so the listener can find the entry. sort
 * orders the array in place, newest first, and notifies the list.
 */
package mobi.rennovik.downloader;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class HistoryListAdapter extends BaseAdapter {
	public final static String TAG = "HistoryListAdapter";

	DownloadInfo[] itemList = null;
	private LayoutInflater inflater = null;
	View.OnClickListener mOnClickListenerDelete;
	
	int id;
	Context context;


	public HistoryListAdapter(Activity mainActivity, View.OnClickListener onclick, DownloadInfo[] itemList, int id) {
		this.itemList = itemList;
		this.mOnClickListenerDelete = onclick;
		this.id = id;
		inflater = (LayoutInflater) mainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		context = mainActivity;
	}

	

	public static final int SORT_BY_SIZE_DESC = 0;
	public static final int SORT_BY_SIZE_ASC = 1;
	public static final int SORT_BY_NAME_ASC = 2;
	public static final int SORT_BY_NAME_DESC = 3;

	/**
	 * Sorts in place, so positions stored in row tags refer to the new order after the redraw.
	 */
	public void sort(int sortType) {
		sort();
		notifyDataSetChanged();
	}

	/**
	 * Bubble sort by mLastModified, newest first, keeping equal timestamps in their order. [3, 8a,
	 * 8b] becomes [8a, 3, 8b] in pass 0 and [8a, 8b, 3] in pass 1.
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
	public int getCount() {
		// A null array makes this throw NullPointerException.
		return itemList.length;
	}


	@Override
	public Object getItem(int position) {
		return itemList[position];
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Rows are recycled, so the listener, tag and texts are set again on each call.
			convertView = inflater.inflate(id, null);
		}
		
		
		TextView fileNameTextView = (TextView) convertView.findViewById(R.id.file_name);
		TextView totalSizeTextView = (TextView) convertView.findViewById(R.id.file_size);		
		TextView lastModifyTextView = (TextView) convertView.findViewById(R.id.last_modified);
		final ImageView statusImage = (ImageView) convertView.findViewById(R.id.download_status_icon);
		// The tag is an index into the current itemList order, which sort can change.
		statusImage.setOnClickListener(mOnClickListenerDelete);
		statusImage.setTag(position);
		
		final DownloadInfo info = (DownloadInfo) getItem(position);
		
		
		
		//设置文件名称
		int idx = info.mLocalFileName.lastIndexOf('/');
		// A slash only at index 0 keeps the whole name, as in "/a.mp4"; "/sdcard/a.mp4" shows
		// "a.mp4".
		if (idx > 0) {
			String str = info.mLocalFileName.substring(idx + 1);
			fileNameTextView.setText(str);
		} else {
			fileNameTextView.setText(info.mLocalFileName);
		}
		
		//设置文件大小
		totalSizeTextView.setText(Utils.formatSize(info.mTotalSize));
		
		// Shows the same timestamp that sort orders by.
		lastModifyTextView.setText(Utils.formatDate(info.mLastModified));

		return convertView;
	}

}

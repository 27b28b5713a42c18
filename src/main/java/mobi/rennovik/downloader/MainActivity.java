/*
 * Main screen of the downloader. It starts and binds DownloadService, then copies the service's
 * downloading and history arrays into two list adapters. The lists refresh when the service
 * connects, after each user action, and once a second through mRefresh, which onResume posts and
 * onPause removes. Clicking a row icon turns the view's tag into an adapter item and calls pause,
 * resume or delete on the service. mService is set only between onServiceConnected and
 * onServiceDisconnected, and refreshLists returns early outside that window.
 */
package mobi.rennovik.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evletra.ads.sdk.FeatureListActivity;

import java.io.File;

import mobi.rennovik.downloader.service.DownloadService;

/**
 * Launcher: binds DownloadService and shows its downloading and history lists, refreshed each
 * second while the activity is shown.
 */
public class MainActivity extends SherlockActivity {
	static final String TAG = "MainActivity";
	/**
	 * Passed to the adapters wherever the service gives null. A single shared instance is enough
	 * because a zero-length array has nothing to change.
	 */
	static final DownloadInfo[] NO_TASKS = new DownloadInfo[0];

	/**
	 * Filled from the binder in onServiceConnected and cleared in onServiceDisconnected.
	 */
	private DownloadService mService;
	private EditText mUrlEdit;
	private ListView mHistoryListView;
	private DownloadListAdapter mDownloadListAdapter;
	private HistoryListAdapter mHistoryListAdapter;
	/**
	 * Created with the activity, so it posts to the main looper and mRefresh runs on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((DownloadService.LocalBinder) binder).getService();
			// Fills both lists right away instead of waiting up to a second for the next tick.
			refreshLists();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	private Runnable mRefresh = new Runnable() {
		public void run() {
			refreshLists();
			// Reposts itself, so the single post in onResume keeps a 1000 ms loop going until
			// removeCallbacks in onPause drops the pending run.
			mHandler.postDelayed(this, 1000);
		}
	};

	// The adapters tag each status icon with its row position.
	private View.OnClickListener mOnPause = new View.OnClickListener() {
		public void onClick(View v) {
			mService.pauseDownloadTask(getDownloadInfo(v).mID);
			refreshLists();
		}
	};

	private View.OnClickListener mOnResume = new View.OnClickListener() {
		public void onClick(View v) {
			mService.resumeDownloadTask(getDownloadInfo(v));
			refreshLists();
		}
	};

	private View.OnClickListener mOnDelete = new View.OnClickListener() {
		public void onClick(View v) {
			// refreshLists replaces mHistoryListAdapter, so the tag position is looked up in
			// whichever history adapter is current at click time.
			DownloadInfo info = (DownloadInfo) mHistoryListAdapter.getItem((Integer) v.getTag());
			mService.deleteDownloadedUrl(info.mDownloadUrl);
			refreshLists();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so it applies when the window is built.
		setTheme(R.style.Theme_ATMTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mUrlEdit = (EditText) findViewById(R.id.url_edit);
		mHistoryListView = (ListView) findViewById(R.id.history_list);
		// Both lists start empty, and real rows arrive at the first refreshLists.
		mDownloadListAdapter = new DownloadListAdapter(this, mOnPause, mOnResume, NO_TASKS,
				R.layout.download_list_item);
		((ListView) findViewById(R.id.downloading_list)).setAdapter(mDownloadListAdapter);
		mHistoryListAdapter = new HistoryListAdapter(this, mOnDelete, NO_TASKS, R.layout.history_list_item);
		mHistoryListView.setAdapter(mHistoryListAdapter);

		findViewById(R.id.download_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// trim turns a box holding only spaces into "", which startDownload rejects with
				// url_empty.
				startDownload(mUrlEdit.getText().toString().trim());
			}
		});

		// The service is both started and bound. Being started keeps it running after onDestroy
		// unbinds, and BIND_AUTO_CREATE creates it if it is not running yet.
		DownloadService.startService(this);
		bindService(new Intent(this, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	void startDownload(String url) {
		if (url.length() == 0) {
			Toast.makeText(this, R.string.url_empty, Toast.LENGTH_SHORT).show();
		} else if (mService.isUrlExist(url)) {
			Toast.makeText(this, R.string.url_exist, Toast.LENGTH_SHORT).show();
		} else {
			mService.startDownloadTask(url);
			// The box is cleared only after a task has actually been started.
			mUrlEdit.setText("");
			refreshLists();
		}
	}

	DownloadInfo getDownloadInfo(View v) {
		// The adapters store the row position as an Integer tag; the cast unboxes it to pick the
		// row.
		return (DownloadInfo) mDownloadListAdapter.getItem((Integer) v.getTag());
	}

	/**
	 * The service returns null for an empty list, which the adapters cannot take.
	 */
	void refreshLists() {
		if (mService == null) {
			return;
		}
		DownloadInfo[] downloading = mService.getDownloadingTasksInfo();
		// The downloading adapter is updated in place, but the history adapter is rebuilt just
		// below.
		mDownloadListAdapter.updateDownloadInfo(downloading == null ? NO_TASKS : downloading);
		mDownloadListAdapter.notifyDataSetChanged();

		DownloadInfo[] history = mService.getHistoryTasksInfo();
		// The history list gets a new adapter on every refresh, sorted by size from largest down,
		// and the field is replaced so mOnDelete reads the rows now on screen.
		mHistoryListAdapter = new HistoryListAdapter(this, mOnDelete, history == null ? NO_TASKS : history,
				R.layout.history_list_item);
		mHistoryListAdapter.sort(HistoryListAdapter.SORT_BY_SIZE_DESC);
		mHistoryListView.setAdapter(mHistoryListAdapter);
	}

	/**
	 * The folder DownloadManager saves into.
	 */
	String getDownloadFolder() {
		// Dots are replaced after the suffix is appended. For example, package
		// mobi.rennovik.downloader becomes the folder mobi_rennovik_downloader_Files under the
		// external storage root.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ (getPackageName() + "_Files").replace('.', '_');
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_file_browser:
			// The folder goes in the "path" extra, which the file browser opens on.
			startActivity(new Intent(this, FileBrowserActivity.class).putExtra("path", getDownloadFolder()));
			break;
		case R.id.menu_setting:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.menu_featured_apps:
			startActivity(new Intent(this, FeatureListActivity.class));
			break;
		case R.id.menu_exit:
			// Order on exit: running tasks stop first, then the service is stopped, then the
			// activity finishes, and onDestroy unbinds.
			mService.stopAllTasks();
			DownloadService.stopService(this);
			finish();
			break;
		}
		// Reports the event as handled for every item, including ids not listed above.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted with no delay, so a refresh runs as soon as the activity comes back.
		mHandler.post(mRefresh);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mRefresh);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(mConnection);
	}
}

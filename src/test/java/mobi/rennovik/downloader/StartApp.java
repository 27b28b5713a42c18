/*
 * Starts the real app under Robolectric with DownloadService bound to MainActivity, optionally
 * downloads the URL given by the "url" system property, then prints the rows that both screen
 * lists show and the saved file names from history. The static helpers are shared with other
 * tests: freshProcess clears the database helper singleton, running and find read the service's
 * task arrays, and rows and texts flatten list rows into text. The service is kept in a static
 * field, so start must run before running, waitForDownloads or run use it.
 */
package mobi.rennovik.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.rennovik.downloader.service.DownloadService;
import mobi.rennovik.downloader.service.DownloaderDbHelpler;

/**
 * Starts the app under Robolectric, its host here (not a test: surefire's default run skips this
 * name). Run: mvn test -Dtest=StartApp [-Durl=http://... or -Durl=/path/file.torrent]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Set by start and read by running and run; null until start has been called.
	 */
	static DownloadService service;

	/** Builds the real service, joins its binder to bindService as Android does, starts MainActivity. */
	static MainActivity start() {
		// Must come before setupService so that the service builds a new database helper rather
		// than reusing one left over from an earlier test.
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(DownloadService.class);
		// Registered before the activity is set up, so that the activity's bindService call
		// receives this service's binder instead of none.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(null));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work that setup queued on the paused main looper, so the activity is ready to
		// use when it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** A new process starts with no database helper: Robolectric keeps statics from test to test. */
	static void freshProcess() {
		try {
			Field helper = DownloaderDbHelpler.class.getDeclaredField("sInstance");
			helper.setAccessible(true);
			helper.set(null, null);
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible field fails the run at once rather than letting it
			// continue on a stale database.
			throw new AssertionError(e);
		}
	}

	/** Types the URL into the box and taps Download. */
	static void download(MainActivity activity, String url) {
		((EditText) activity.findViewById(R.id.url_edit)).setText(url);
		activity.findViewById(R.id.download_btn).performClick();
	}

	/** Lets the screen refresh each second until no download is running, for at most the given seconds. */
	static void waitForDownloads(int seconds) {
		// Each pass moves the main looper clock one second and then sleeps one real second so the
		// download threads can make progress. Passing 0 seconds skips the loop and only refreshes
		// once.
		for (int i = 0; i < seconds && running(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt returns right away and skips the final refresh.
				return;
			}
		}
		// One last refresh so the screen shows the state after the final download stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static boolean running() {
		DownloadInfo[] infos = service.getDownloadingTasksInfo();
		for (int i = 0; infos != null && i < infos.length; i++) {
			// A speed of -1 counts as not running; a paused task also reports -1.
			if (infos[i].mDownloadSpeed != -1) {
				return true;
			}
		}
		return false;
	}

	/** The live task looper threads, waiting up to two seconds while there are more than most. */
	static long loopers(long most) throws InterruptedException {
		long n = 0;
		// Counts threads whose class name ends in "$DoJobThread", polling every 20 ms for up to
		// 100 tries while the count is above most. With Long.MAX_VALUE the condition is false on
		// the first count, so it returns immediately as a baseline.
		for (int i = 0; i < 100 && (n = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("$DoJobThread")).count()) > most; i++) {
			Thread.sleep(20);
		}
		return n;
	}

	/** The row of the given URL, or null. */
	static DownloadInfo find(DownloadInfo[] infos, String url) {
		for (int i = 0; infos != null && i < infos.length; i++) {
			if (infos[i].mDownloadUrl.equals(url)) {
				return infos[i];
			}
		}
		return null;
	}

	/** The rows of a list as the screen shows them, the texts of a row joined by " | ". */
	static String[] rows(MainActivity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			// texts puts " | " before every text, so cutting the first three characters leaves,
			// for example, "a | b" from " | a | b".
			rows[i] = texts(row).substring(3);
		}
		return rows;
	}

	/**
	 * Walks the views depth first, collecting every TextView's text in child order; views that are
	 * neither TextViews nor ViewGroups add nothing.
	 */
	static String texts(View v) {
		if (v instanceof TextView) {
			return " | " + ((TextView) v).getText();
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	@Test
	public void run() {
		MainActivity activity = start();
		String url = System.getProperty("url");
		if (url != null) {
			download(activity, url);
			// The "seconds" property caps the wait and defaults to 120.
			waitForDownloads(Integer.getInteger("seconds", 120));
		}
		System.out.println("Downloading:");
		for (String row : rows(activity, R.id.downloading_list)) {
			System.out.println("  " + row);
		}
		System.out.println("History:");
		for (String row : rows(activity, R.id.history_list)) {
			System.out.println("  " + row);
		}
		DownloadInfo[] history = service.getHistoryTasksInfo();
		for (int i = 0; history != null && i < history.length; i++) {
			System.out.println("Saved: " + history[i].mLocalFileName);
		}
	}
}

/*
 * Robolectric tests that drive MainActivity and the real DownloadService against a local
 * HttpServer. The server serves 300000 seeded random bytes, and its handler varies by path:
 * "/whole/" ignores Range, "/short" truncates, "/drop" stalls its first later block until the test
 * sets dropping, and any name not ending in ".bin" gets 404. ranged counts Range requests and
 * delay slows each 4096-byte write. Tests start downloads through StartApp, wait, and then check
 * the written file, the list rows, the toasts and the service's history.
 */
package mobi.rennovik.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mobi.rennovik.downloader.service.DownloadService;
import mobi.rennovik.downloader.service.DownloaderDbHelpler;

/** HTTP downloads through MainActivity and the real service, from a Range-honouring server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {
	HttpServer server;
	/**
	 * Filled from Random(7), so every run serves the same bytes.
	 */
	byte[] data = new byte[300000];
	/**
	 * Counts requests that carried a Range header.
	 */
	AtomicInteger ranged = new AtomicInteger();
	/**
	 * Milliseconds slept after each 4096-byte write; startSlow sets 20 so a download stays in
	 * progress long enough to act on.
	 */
	volatile int delay;
	/**
	 * The test sets dropping; the server sets dropped so that only the first later block stalls.
	 */
	volatile boolean dropping, dropped;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		new Random(7).nextBytes(data);
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// "/whole/" ignores Range; "/short" serves the first 294000 bytes
			String range = path.startsWith("/whole/") ? null : ex.getRequestHeaders().getFirst("Range");
			if (!path.endsWith(".bin")) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			int from = 0, to = (path.startsWith("/short") ? 294000 : data.length) - 1;
			if (range != null) {
				ranged.incrementAndGet();
				// The first 6 characters are "bytes=", and both ends of the range must be present.
				// For example, "bytes=98000-195999" gives from 98000 and to min(299999, 195999) =
				// 195999.
				String[] r = range.substring(6).split("-");
				from = Integer.parseInt(r[0]);
				to = Math.min(to, Integer.parseInt(r[1]));
			}
			// "/drop" sends later blocks chunked, so a dropped connection is seen as one
			ex.sendResponseHeaders(range == null ? 200 : 206, path.startsWith("/drop") && from > 0 ? 0 : to - from + 1);
			OutputStream out = ex.getResponseBody();
			try {
				// the first later "/drop" block is held until the test drops its connection
				if (path.startsWith("/drop") && from > 0 && !dropped) {
					dropped = true;
					while (!dropping) {
						Thread.sleep(10);
					}
					// This exception is not caught below, so the exchange ends with its chunked
					// body unfinished.
					throw new IllegalStateException("connection dropped");
				}
				for (int i = from; i <= to; i += 4096) {
					// The last write may be shorter. For the whole file, i = 299008 writes 299999
					// + 1 - 299008 = 992 bytes.
					out.write(data, i, Math.min(4096, to + 1 - i));
					Thread.sleep(delay);
				}
				out.close();
			} catch (IOException | InterruptedException e) {
			}
		});
		server.start();
		activity = StartApp.start();
	}

	@After
	public void tearDown() {
		// Stops remaining tasks so downloads from one test cannot run into the next.
		StartApp.service.stopAllTasks();
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	String[] rows(int listId) {
		return StartApp.rows(activity, listId);
	}

	DownloadInfo download(String path) {
		StartApp.download(activity, url(path));
		StartApp.waitForDownloads(60);
		// Returns the history entry for this URL, or null if it never finished.
		return StartApp.find(StartApp.service.getHistoryTasksInfo(), url(path));
	}

	/** Starts a download that the server sends slowly, once its row records bytes written. */
	DownloadInfo startSlow(String path) throws InterruptedException {
		delay = 20;
		StartApp.download(activity, url(path));
		DownloadInfo row;
		// time passes, so the task's status poll records the row as it does on screen
		while ((row = StartApp.find(DownloaderDbHelpler.getInstance(activity).getAllRecords(), url(path))) == null
				|| row.mFinishedSize <= 0) {
			// Moves the main looper's clock forward by 100 ms, while the real sleep gives the
			// download threads time to write.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return row;
	}

	void clickIcon(int listId, int row) {
		ListView list = (ListView) activity.findViewById(listId);
		// A fresh row from getView with no convertView carries the status icon listener and tag
		// for that row.
		list.getAdapter().getView(row, null, list).findViewById(R.id.download_status_icon).performClick();
	}

	@Test
	public void downloadsInThreeThreadsIntoTheHistory() throws Exception {
		DownloadInfo info = download("/files/big.bin");
		assertEquals(2, ranged.get());
		assertTrue(info.mLocalFileName.endsWith("/mobi_rennovik_downloader_Files/big.bin"));
		assertArrayEquals(data, Files.readAllBytes(new File(info.mLocalFileName).toPath()));
		assertEquals(0, rows(R.id.downloading_list).length);
		// 300000 / 1024 = 292.97, shown as "293.0 KB".
		assertTrue(rows(R.id.history_list)[0].startsWith("big.bin | 293.0 KB | "));
		assertEquals("finished " + url("/files/big.bin"), ShadowToast.getTextOfLatestToast());

		// a taken name gets -1
		assertTrue(download("/other/big.bin").mLocalFileName.endsWith("/big-1.bin"));
	}

	@Test
	public void blocksGetTheirOwnBytes() throws Exception {
		DownloadInfo info = download("/whole/w.bin");
		assertArrayEquals(data, Files.readAllBytes(new File(info.mLocalFileName).toPath()));
		// the first block ends at 98000, inside a 1024-byte read
		info = download("/short.bin");
		assertArrayEquals(Arrays.copyOf(data, 294000), Files.readAllBytes(new File(info.mLocalFileName).toPath()));
	}

	@Test
	public void droppedBlockPausesTheTaskUntilResumed() throws Exception {
		String path = startSlow("/drop.bin").mLocalFileName;
		// Releases the held handler, which then throws and cuts the connection.
		dropping = true;
		StartApp.waitForDownloads(10);
		assertTrue(rows(R.id.downloading_list)[0].endsWith("Paused"));
		// Speeds up the rest of the file once the task resumes.
		delay = 0;
		clickIcon(R.id.downloading_list, 0);
		StartApp.waitForDownloads(60);
		assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
		// The resumed task finishes into the same file it had recorded.
		assertEquals(path, StartApp.find(StartApp.service.getHistoryTasksInfo(), url("/drop.bin")).mLocalFileName);
	}

	@Test
	public void pauseThenResumeEndsCompleteInTheRecordedFile() throws Exception {
		long loopers = StartApp.loopers(Long.MAX_VALUE);
		String path = startSlow("/slow.bin").mLocalFileName;
		clickIcon(R.id.downloading_list, 0);
		// A paused task reports its speed as -1.
		assertEquals(-1, StartApp.service.getDownloadingTasksInfo()[0].mDownloadSpeed);
		assertTrue(rows(R.id.downloading_list)[0].endsWith("Paused"));

		delay = 0;
		clickIcon(R.id.downloading_list, 0);
		StartApp.waitForDownloads(60);
		DownloadInfo done = StartApp.find(StartApp.service.getHistoryTasksInfo(), url("/slow.bin"));
		assertEquals(path, done.mLocalFileName);
		assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
		// the paused and the finished task end their loopers
		assertTrue(StartApp.loopers(loopers) <= loopers);
	}

	@Test
	public void deleteRemovesTheRowAndTheFile() {
		File file = new File(download("/del.bin").mLocalFileName);
		assertTrue(file.exists());
		clickIcon(R.id.history_list, 0);
		assertNull(StartApp.find(StartApp.service.getHistoryTasksInfo(), url("/del.bin")));
		assertEquals(0, rows(R.id.history_list).length);
		assertFalse(file.exists());
	}

	@Test
	public void emptyBoxAndKnownUrlAreRefused() {
		// Only spaces, which MainActivity trims to an empty URL.
		StartApp.download(activity, "  ");
		assertEquals(activity.getString(R.string.url_empty), ShadowToast.getTextOfLatestToast());
		download("/known.bin");
		StartApp.download(activity, url("/known.bin"));
		assertEquals(activity.getString(R.string.url_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(R.id.downloading_list).length);
	}

	@Test
	public void failingUrlLeavesTheList() throws InterruptedException {
		long loopers = StartApp.loopers(Long.MAX_VALUE);
		// the server answers before the task's first status poll
		StartApp.download(activity, url("/missing.html"));
		// Polls up to 500 × 20 ms = 10 s for the downloading list to become empty (null).
		for (int i = 0; i < 500 && StartApp.service.getDownloadingTasksInfo() != null; i++) {
			Thread.sleep(20);
		}
		StartApp.waitForDownloads(1);
		assertNull(StartApp.find(StartApp.service.getHistoryTasksInfo(), url("/missing.html")));
		assertEquals(0, rows(R.id.downloading_list).length);
		assertEquals(0, rows(R.id.history_list).length);
		assertTrue(StartApp.loopers(loopers) <= loopers);
	}

	@Test
	public void exitStopsTasksAndTheService() throws Exception {
		startSlow("/exit.bin");
		shadowOf(activity).clickMenuItem(R.id.menu_exit);
		Application app = RuntimeEnvironment.getApplication();
		// DownloadService.stopService shows up as a stopped-service intent on the shadow
		// application.
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(DownloadService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		StartApp.waitForDownloads(10);
		// A task stopped by exit never reaches history.
		assertNull(StartApp.find(StartApp.service.getHistoryTasksInfo(), url("/exit.bin")));
	}
}

/*
 * Runs torrent downloads through a real DownloadService against a local HTTP tracker and a seeding
 * DownloaderTorrentWrap session, both on 127.0.0.1. setUp writes 200 KiB of random data, builds
 * and seeds its torrent, sets a port preference and creates the service. Each test then starts
 * tasks on the service and drives the paused main looper with tick until the task reaches history,
 * where the saved bytes are compared. tearDown stops the service tasks, the seeder session and the
 * tracker, in that order.
 */
package mobi.rennovik.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import bt.torrent.maker.TorrentBuilder;
import mobi.rennovik.downloader.service.DownloadService;
import mobi.rennovik.downloader.service.DownloaderTorrentWrap;

/** Torrent downloads through the real service, from a seeder and a tiny HTTP tracker on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TorrentDownloadTest {
	HttpServer tracker;
	DownloaderTorrentWrap seeder = new DownloaderTorrentWrap();
	DownloadService service;
	byte[] data = new byte[200 * 1024];
	String name = "movie-" + System.nanoTime() + ".bin";
	String torrentPath;
	Path seedDir;

	/**
	 * Binds an ephemeral port, reads its number and closes the socket, returning a number that was
	 * free at that moment.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Before
	public void setUp() throws Exception {
		StartApp.freshProcess();
		// the tracker hands every peer the ports of the others (compact list on 127.0.0.1)
		Set<Integer> ports = ConcurrentHashMap.newKeySet();
		tracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tracker.createContext("/announce", ex -> {
			// If the query has no port parameter, 0 is recorded.
			int port = 0;
			for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
				if (kv.startsWith("port=")) {
					port = Integer.parseInt(URLDecoder.decode(kv.substring(5), "UTF-8"));
				}
			}
			ports.add(port);
			ByteArrayOutputStream peers = new ByteArrayOutputStream();
			for (int p : ports) {
				if (p != port) {
					peers.write(new byte[] {127, 0, 0, 1, (byte) (p >> 8), (byte) p});
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("d8:intervali2e5:peers" + peers.size() + ":").getBytes());
			peers.writeTo(body);
			body.write('e');
			ex.sendResponseHeaders(200, body.size());
			ex.getResponseBody().write(body.toByteArray());
			ex.close();
		});
		tracker.start();
		seedDir = Files.createTempDirectory("seed");

		seeder.SetSession(freePort(), 0, 0);
		seeder.SetSessionOptions(false, false, false);
		// Random content ensures the downloaded file can match only when every piece arrived
		// intact.
		new Random().nextBytes(data);
		torrentPath = seed(seedDir, Files.write(seedDir.resolve(name), data));

		// Committed before setupService so that the preference is already in place when the
		// service is created, giving it a port different from the seeder's.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("setting_port_edit", "" + freePort()).commit();
		service = Robolectric.setupService(DownloadService.class);
	}

	/** Writes a torrent of files under root (seedDir for one file, else its folder) and seeds it. */
	String seed(Path root, Path... files) throws Exception {
		// With 32 KiB pieces, the 200 KiB file is split into 7 pieces, the last one 8 KiB long.
		TorrentBuilder builder = new TorrentBuilder().rootPath(root).pieceSize(32 * 1024)
				.announce("http://127.0.0.1:" + tracker.getAddress().getPort() + "/announce");
		for (Path file : files) {
			builder.addFile(file);
		}
		// The torrent is named by its file count ("1.torrent", "2.torrent"), so the single-file
		// torrent and the folder torrent never overwrite each other.
		String path = Files.write(seedDir.resolve(files.length + ".torrent"), builder.build()).toString();
		assertTrue(seeder.AddTorrent(seedDir + "/", path, 0));
		String seeded = seeder.GetTorrentName(path);
		// Polls every 100 ms for up to about 30 seconds until the state is 5, which the assertion
		// below labels as seeding.
		for (int i = 0; i < 300 && seeder.GetTorrentState(seeded) != 5; i++) {
			Thread.sleep(100);
		}
		assertEquals("seeding", 5, seeder.GetTorrentState(seeded));
		return path;
	}

	@After
	public void tearDown() {
		// Stops the service tasks before aborting the seeder session and stopping the tracker.
		service.stopAllTasks();
		seeder.AbortSession();
		tracker.stop(0);
	}

	// the main looper is paused: its clock drives the tasks' delayed polls too
	static void tick() throws InterruptedException {
		// Sleeps for real time so the download threads can run, then advances the looper clock by
		// the same 100 ms.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	DownloadInfo find(DownloadInfo[] infos) {
		return StartApp.find(infos, torrentPath);
	}

	void assertDownloaded() throws Exception {
		File out = new File(Environment.getExternalStorageDirectory(), "mobi_rennovik_downloader_Files/" + name);
		// bt bans a peer for a minute when a piece is late (a slow first start): outlast that
		for (int i = 0; i < 1500 && find(service.getDownloadingTasksInfo()) != null; i++) {
			tick();
		}
		DownloadInfo info = find(service.getHistoryTasksInfo());
		assertNotNull("in history", info);
		assertEquals(data.length, info.mTotalSize);
		assertEquals(out.getPath(), info.mLocalFileName);
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
		// The last toast must announce this torrent's path as finished.
		assertEquals("finished " + torrentPath, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsTorrent() throws Exception {
		// Counts the looper threads before starting, so that the count after finishing can be
		// compared against this baseline.
		long loopers = StartApp.loopers(Long.MAX_VALUE);
		assertTrue(service.startDownloadTask(torrentPath) > 0);
		assertEquals(name, service.getTorrentFileName(torrentPath));
		assertDownloaded();
		// Checks that the task's looper thread has ended after completion, waiting up to two
		// seconds for the count to fall back to the baseline.
		assertTrue(StartApp.loopers(loopers) <= loopers);
	}

	@Test
	public void pauseThenResume() throws Exception {
		long id = service.startDownloadTask(torrentPath);
		assertTrue(id > 0);
		service.pauseDownloadTask(id);
		// The looper is not advanced during this real-time wait, and the progress check below
		// requires that less than the full file has arrived.
		Thread.sleep(4000);
		DownloadInfo info = find(service.getDownloadingTasksInfo());
		assertNotNull("still listed", info);
		assertEquals(id, info.mID);
		assertEquals("paused", -1, info.mDownloadSpeed);
		assertTrue("no progress while paused", info.mFinishedSize < data.length);
		assertNull(find(service.getHistoryTasksInfo()));
		// Resumes the task from the listed row, then waits for the same completion checks as an
		// uninterrupted download.
		service.resumeDownloadTask(info);
		assertDownloaded();
	}

	@Test
	public void startServiceWithATorrent() {
		DownloadService.startService(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(torrentPath)));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Builds a second service from the intent recorded by startService and replaces the field,
		// so tearDown stops this instance.
		service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
		assertNotNull(find(service.getDownloadingTasksInfo()));
	}

	@Test
	public void deletingAFolderTorrentRemovesItsFolder() throws Exception {
		Path folder = Files.createDirectory(seedDir.resolve("album-" + System.nanoTime()));
		// Seeds a two-file torrent whose root is a folder inside seedDir; each file holds the same
		// 200 KiB of data.
		torrentPath = seed(folder, Files.write(folder.resolve("a.bin"), data), Files.write(folder.resolve("b.bin"), data));
		assertTrue(service.startDownloadTask(torrentPath) > 0);
		for (int i = 0; i < 1500 && find(service.getHistoryTasksInfo()) == null; i++) {
			tick();
		}
		// For a folder torrent, the history row's local name is a directory that contains the
		// torrent's files.
		File out = new File(find(service.getHistoryTasksInfo()).mLocalFileName);
		assertArrayEquals(data, Files.readAllBytes(new File(out, "b.bin").toPath()));
		// Deleting by URL must remove both the downloaded folder and the history row.
		service.deleteDownloadedUrl(torrentPath);
		assertFalse(out.exists());
		assertNull(find(service.getHistoryTasksInfo()));
	}
}

/*
 * Gives the bt BitTorrent library a libtorrent-style API keyed by torrent name. SetSession builds
 * the runtime, and AddTorrent parses the .torrent file and starts one client for it. AddTorrent
 * also keeps an Item that bt's callbacks fill with session state, connected peers, the worker
 * thread and a computed speed. The getters and Pause/Resume read Items without locking, using
 * concurrent maps and volatile fields. Methods that change the session are synchronized, and
 * RemoveTorrent2 waits in bounded polls until bt has let go of the torrent. AddTorrent returns
 * false until SetSession has built a runtime.
 */
package mobi.rennovik.downloader.service;

import android.util.Log;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import bt.Bt;
import bt.bencoding.model.BEObject;
import bt.bencoding.serializers.BEParser;
import bt.bencoding.types.BEInteger;
import bt.bencoding.types.BEString;
import bt.data.file.FileSystemStorage;
import bt.event.EventSink;
import bt.metainfo.MetadataService;
import bt.metainfo.Torrent;
import bt.metainfo.TorrentId;
import bt.module.ServiceModule;
import bt.net.ConnectionKey;
import bt.net.IPeerConnectionPool;
import bt.net.PeerConnection;
import bt.runtime.BtClient;
import bt.runtime.BtRuntime;
import bt.runtime.BtRuntimeBuilder;
import bt.runtime.Config;
import bt.service.IdentityService;
import bt.torrent.TorrentDescriptor;
import bt.torrent.TorrentRegistry;
import bt.torrent.TorrentSessionState;
import bt.tracker.CompactPeerInfo;
import bt.tracker.Tracker;
import bt.tracker.TrackerFactory;
import bt.tracker.TrackerRequestBuilder;
import bt.tracker.TrackerResponse;

/**
 * Torrent session on top of the bt library. Torrents are looked up by their name, as
 * TorrentDownloadTask knows them.
 */
public class DownloaderTorrentWrap {
	private static final String TAG = "DownloaderTorrentWrap";

	// libtorrent's state numbers, as TorrentDownloadTask reads them
	static final int STATE_CHECKING = 1;
	static final int STATE_DOWNLOADING = 3;
	static final int STATE_FINISHED = 4;
	static final int STATE_SEEDING = 5;

	/**
	 * Null before SetSession and after AbortSession.
	 */
	private BtRuntime mRuntime;
	/**
	 * Kept so startRuntime can rebuild the runtime on the same port when the options change.
	 */
	private int mPort;
	private boolean mLsd;
	private boolean mPex;
	/**
	 * Keyed by the name in the torrent's metainfo, so a second torrent with the same name is not
	 * started.
	 */
	private final Map<String, Item> mItems = new ConcurrentHashMap<String, Item>();
	// bytes done of torrents taken out, for the task's last look
	private final Map<String, Long> mRemovedDone = new ConcurrentHashMap<String, Long>();

	/** One torrent of the session. */
	private static class Item {
		Torrent torrent;
		BtClient client;
		volatile TorrentSessionState state;
		/**
		 * Set in afterTorrentFetched to the thread bt processes this torrent on. RemoveTorrent2
		 * uses it to interrupt that thread and to wait for it.
		 */
		volatile Thread thread;
		/**
		 * Keys of peers that connected, collected so removal can fire a disconnect event for each
		 * one.
		 */
		final Set<ConnectionKey> peers = ConcurrentHashMap.newKeySet();
		volatile boolean paused;
		volatile long speed;
		/**
		 * Baseline for the next speed sample; touched only by update.
		 */
		long lastDone;
		long lastTime;
	}

	public DownloaderTorrentWrap() {
	}

	/** Starts the session, listening on port. */
	public synchronized void SetSession(int port, int uploadLimit, int downloadLimit) {
		// Any running session and its torrents are dropped first, so a second call replaces the
		// session.
		AbortSession();
		mPort = port;
		startRuntime();
	}

	/** Local peer discovery, peer exchange and DHT; bt here has no DHT, so that one stays off. */
	public synchronized void SetSessionOptions(boolean lsd, boolean pex, boolean dht) {
		// dht is not compared, so a call that changes only dht returns here.
		if (lsd == mLsd && pex == mPex) {
			return;
		}
		mLsd = lsd;
		mPex = pex;
		// the switches are fixed when the runtime is built
		if (mRuntime != null && mItems.isEmpty()) {
			mRuntime.shutdown();
			startRuntime();
		}
	}

	private void startRuntime() {
		Config config = new Config();
		config.setAcceptorPort(mPort);
		try {
			// wildcard, not the first network interface
			config.setAcceptorAddress(InetAddress.getByAddress(new byte[4]));
		} catch (Exception e) {
			Log.e(TAG, "no wildcard address", e);
		}
		BtRuntimeBuilder builder = BtRuntime.builder(config)
				.module(binder -> ServiceModule.extend(binder)
						.addTrackerFactory(HttpTrackerFactory.class, "http", "https"))
				.disableAutomaticShutdown();
		if (!mLsd) {
			builder.disableLocalServiceDiscovery();
		}
		if (!mPex) {
			builder.disablePeerExchange();
		}
		mRuntime = builder.build();
		mRuntime.startup();
	}

	/** Stops every torrent and the session. */
	public synchronized void AbortSession() {
		if (mRuntime == null) {
			return;
		}
		for (Item item : mItems.values()) {
			// Each client is stopped before the map is cleared and the runtime is shut down.
			item.client.stop();
		}
		mItems.clear();
		mRuntime.shutdown();
		mRuntime = null;
	}

	private Torrent readTorrent(String torrentPath) {
		try (InputStream in = new FileInputStream(torrentPath)) {
			// The file is parsed again on every call, so GetTorrentName and GetTorrentSize each
			// read it separately.
			return new MetadataService().fromInputStream(in);
		} catch (Exception e) {
			Log.e(TAG, "can't read torrent " + torrentPath, e);
			// Callers treat null as failure and map it to null, -1, false or doing nothing.
			return null;
		}
	}

	public String GetTorrentName(String torrentPath) {
		Torrent torrent = readTorrent(torrentPath);
		return torrent == null ? null : torrent.getName();
	}

	public long GetTorrentSize(String torrentPath) {
		Torrent torrent = readTorrent(torrentPath);
		return torrent == null ? -1 : torrent.getSize();
	}

	/** Starts downloading into saveDir; a torrent already in the session is left running. */
	public synchronized boolean AddTorrent(String saveDir, String torrentPath, int flags) {
		final Torrent torrent = readTorrent(torrentPath);
		if (mRuntime == null || torrent == null) {
			return false;
		}
		final String name = torrent.getName();
		// Adding the same name again reports success without a second client.
		if (mItems.containsKey(name)) {
			return true;
		}
		// Drops the byte count left from an earlier removal, so progress comes from the new Item
		// again.
		mRemovedDone.remove(name);
		final Item item = new Item();
		item.torrent = torrent;
		item.client = Bt.client(mRuntime)
				.storage(new FileSystemStorage(new File(saveDir)))
				.torrent(() -> torrent)
				.afterTorrentFetched(t -> item.thread = Thread.currentThread())
				.build();
		// The Item is stored before startAsync, so the callbacks and the getters can find it from
		// the first tick.
		mItems.put(name, item);
		// bt starts the torrent itself: keep a pause asked before that
		mRuntime.getEventSource().onTorrentStarted(torrent.getTorrentId(), e -> {
			if (item.paused) {
				descriptor(item).ifPresent(TorrentDescriptor::stop);
			}
		}).onPeerConnected(torrent.getTorrentId(), e -> item.peers.add(e.getConnectionKey()));
		// failures inside bt show only here
		item.client.startAsync(state -> update(item, state), 1000).whenComplete((r, e) -> {
			if (e != null) {
				Log.e(TAG, "torrent failed: " + name, e);
			}
		});
		return true;
	}

	// called by bt every second
	private void update(Item item, TorrentSessionState state) {
		item.state = state;
		long done = done(item);
		long now = System.currentTimeMillis();
		// The first call only sets the baseline because lastTime is still 0, and now > lastTime
		// avoids dividing by zero. For example, 100000 bytes done at t=1000 and 150000 at t=2000
		// give 50000*1000/1000 = 50000 bytes per second. Math.max keeps the result at 0 when the
		// done count falls.
		if (item.lastTime > 0 && now > item.lastTime) {
			item.speed = Math.max(0, (done - item.lastDone) * 1000 / (now - item.lastTime));
		}
		item.lastDone = done;
		item.lastTime = now;
	}

	private long done(Item item) {
		TorrentSessionState state = item.state;
		// A negative left count means the amount left is not known yet, and it counts as nothing
		// done.
		if (state == null || state.getLeft() < 0) {
			return 0;
		}
		// Bytes done are the total size minus the bytes left.
		return item.torrent.getSize() - state.getLeft();
	}

	private Optional<TorrentDescriptor> descriptor(Item item) {
		// Read once into a local, so the null check and the service lookup see the same runtime
		// even if AbortSession runs in between.
		BtRuntime runtime = mRuntime;
		if (runtime == null) {
			return Optional.empty();
		}
		// Empty once bt has unregistered the torrent, which makes callers skip stop or start.
		return runtime.service(TorrentRegistry.class).getDescriptor(item.torrent.getTorrentId());
	}

	public int GetTorrentState(String name) {
		Item item = name == null ? null : mItems.get(name);
		if (item == null) {
			// -1 covers a null name, a name never added and a torrent already removed.
			return -1;
		}
		TorrentSessionState state = item.state;
		if (state == null || state.getLeft() < 0) {
			return STATE_CHECKING;
		}
		// Returns only -1, CHECKING, DOWNLOADING or SEEDING; zero pieces remaining is reported as
		// seeding.
		return state.getPiecesRemaining() == 0 ? STATE_SEEDING : STATE_DOWNLOADING;
	}

	public long GetTorrentProgressSize(String name) {
		Item item = name == null ? null : mItems.get(name);
		if (item == null) {
			// After RemoveTorrent2 the last recorded byte count is returned, so a task polling
			// after removal sees its final progress rather than 0.
			Long done = name == null ? null : mRemovedDone.get(name);
			return done == null ? 0 : done;
		}
		return done(item);
	}

	public long GetDownloadSpeed(String name) {
		Item item = name == null ? null : mItems.get(name);
		// A paused torrent reports 0 without clearing speed, so after resume the old value shows
		// until update samples again.
		return item == null || item.paused ? 0 : item.speed;
	}

	public void PauseTorrent(String name) {
		Item item = name == null ? null : mItems.get(name);
		if (item != null) {
			// The flag is set before stopping, so if bt has not started the torrent yet, the
			// onTorrentStarted listener in AddTorrent stops it when it does start.
			item.paused = true;
			descriptor(item).ifPresent(TorrentDescriptor::stop);
		}
	}

	public void ResumeTorrent(String name) {
		Item item = name == null ? null : mItems.get(name);
		if (item != null) {
			item.paused = false;
			descriptor(item).ifPresent(TorrentDescriptor::start);
		}
	}

	/** Takes the torrent out of the session, so that it can be added again. */
	public synchronized void RemoveTorrent2(String saveDir, String torrentPath) {
		// The name comes from reading the torrent file again, so if that file cannot be read,
		// nothing is removed.
		Torrent torrent = readTorrent(torrentPath);
		final Item item = torrent == null ? null : mItems.remove(torrent.getName());
		if (item == null || mRuntime == null) {
			return;
		}
		// Recorded before the Item is gone, for GetTorrentProgressSize.
		mRemovedDone.put(torrent.getName(), done(item));
		final TorrentId id = torrent.getTorrentId();
		final TorrentRegistry registry = mRuntime.service(TorrentRegistry.class);
		final IPeerConnectionPool pool = mRuntime.service(IPeerConnectionPool.class);
		// Taken from the last sampled state before stopping, and used only to decide whether to
		// interrupt the worker below.
		boolean finished = item.state != null && item.state.getPiecesRemaining() == 0;
		// bt keeps its peer workers by peer address and port: tell them their peers are gone
		// while they still listen, or one left over takes the messages of the next connection
		descriptor(item).ifPresent(TorrentDescriptor::stop);
		final EventSink events = mRuntime.service(EventSink.class);
		waitFor(() -> {
			// Each pass closes the connections, fires a disconnect for every recorded peer, and
			// then counts what is left. The wait ends when none remain or after 5 s.
			pool.visitConnections(id, PeerConnection::closeQuietly);
			item.peers.forEach(events::firePeerDisconnected);
			// A one-element array holds the counter because the lambda can only capture
			// effectively final locals.
			final int[] n = {0};
			pool.visitConnections(id, c -> n[0]++);
			return n[0] == 0;
		});
		item.client.stop();
		// Interrupts only an unfinished torrent whose worker thread is known and that bt still has
		// registered.
		if (!finished && item.thread != null && registry.getDescriptor(id).isPresent()) {
			// bt waits for the missing pieces: wake it up
			item.thread.interrupt();
		}
		// bt unregisters it on its own thread, then drops its listeners; a torrent added again
		// before that would lose its own
		final Thread thread = item.thread;
		// Both conditions must hold: bt has dropped the descriptor, and the worker's stack has
		// left bt's processor code. Past 5 s, the method returns anyway.
		waitFor(() -> !registry.getDescriptor(id).isPresent() && (thread == null || !processing(thread)));
	}

	// true while the thread runs bt's processing of a torrent
	private static boolean processing(Thread thread) {
		for (StackTraceElement e : thread.getStackTrace()) {
			// Detects bt's processing by the package prefix of any frame on the thread's current
			// stack.
			if (e.getClassName().startsWith("bt.processor.")) {
				return true;
			}
		}
		return false;
	}

	// waits up to 5 s
	private static void waitFor(BooleanSupplier done) {
		// The condition is checked before each of at most 100 sleeps of 50 ms, so a condition that
		// is already true returns at once. An interrupt ends the wait early, and catching it
		// leaves the thread's interrupt flag cleared.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** HTTP tracker client on HttpURLConnection; bt's own one clashes with Android's httpclient. */
	public static class HttpTrackerFactory implements TrackerFactory {
		private final IdentityService mIdentity;
		private final TorrentRegistry mRegistry;
		private final Config mConfig;

		@Inject
		public HttpTrackerFactory(IdentityService identity, TorrentRegistry registry, Config config) {
			mIdentity = identity;
			mRegistry = registry;
			mConfig = config;
		}

		@Override
		public Tracker getTracker(final String url) {
			return new Tracker() {
				@Override
				public TrackerRequestBuilder request(TorrentId id) {
					return new TrackerRequestBuilder(id) {
						// Each request kind maps to an announce event, and query sends none.
						public TrackerResponse start() { return announce(url, this, "started"); }
						public TrackerResponse stop() { return announce(url, this, "stopped"); }
						public TrackerResponse complete() { return announce(url, this, "completed"); }
						public TrackerResponse query() { return announce(url, this, null); }
					};
				}

				@Override
				public void close() {
				}
			};
		}

		TrackerResponse announce(String url, TrackerRequestBuilder request, String event) {
			TorrentId id = request.getTorrentId();
			TorrentSessionState state = mRegistry.getDescriptor(id)
					.flatMap(TorrentDescriptor::getSessionState).orElse(null);
			long left = state == null ? -1 : state.getLeft();
			if (left < 0) {
				// An unknown left count is reported as the full torrent size, or 0 if the torrent
				// is not registered either.
				left = mRegistry.getTorrent(id).map(Torrent::getSize).orElse(0L);
			}
			Integer want = request.getNumWant();
			// Joins with '?' or '&' depending on whether the tracker URL already has a query; for
			// example, "…/announce?k=1" continues with "&info_hash=".
			StringBuilder q = new StringBuilder(url).append(url.indexOf('?') < 0 ? '?' : '&');
			q.append("info_hash=").append(encode(id.getBytes()));
			q.append("&peer_id=").append(encode(mIdentity.getLocalPeerId().getBytes()));
			q.append("&port=").append(mConfig.getAcceptorPort());
			q.append("&uploaded=").append(state == null ? 0 : state.getUploaded());
			q.append("&downloaded=").append(state == null ? 0 : state.getDownloaded());
			q.append("&left=").append(left);
			// numwant comes from the request when it is set, otherwise from the runtime config.
			q.append("&compact=1&numwant=").append(want == null ? mConfig.getNumberOfPeersToRequestFromTracker() : want);
			if (event != null) {
				q.append("&event=").append(event);
			}
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(q.toString()).openConnection();
				// Connecting and reading each time out after 10 s.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				Map<String, BEObject<?>> answer;
				// The body has to be a bencoded dictionary. The parser is closed by
				// try-with-resources.
				try (BEParser parser = new BEParser(conn.getInputStream())) {
					answer = parser.readMap().getValue();
				}
				if (answer.get("failure reason") instanceof BEString) {
					return TrackerResponse.failure(((BEString) answer.get("failure reason")).getValueAsString());
				}
				TrackerResponse response = TrackerResponse.ok();
				if (answer.get("interval") instanceof BEInteger) {
					response.setInterval(((BEInteger) answer.get("interval")).getValue().intValue());
				}
				// compact list only: 6 bytes a peer
				response.setPeers(Collections.emptyList());
				if (answer.get("peers") instanceof BEString) {
					response.setPeers(new CompactPeerInfo(((BEString) answer.get("peers")).getValue(),
							CompactPeerInfo.AddressType.IPV4));
				}
				return response;
			} catch (Exception e) {
				// Any failure, including HTTP errors, timeouts and parse errors, is returned to bt
				// as an exceptional response rather than thrown.
				return TrackerResponse.exceptional(e);
			} finally {
				if (conn != null) {
					// Disconnects on every path, success or failure.
					conn.disconnect();
				}
			}
		}

		private static String encode(byte[] bytes) {
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Every byte is percent-encoded, even the unreserved ones: 0x41 becomes "%41". The
				// & 0xff stops sign extension, so byte -1 gives "%FF".
				sb.append(String.format("%%%02X", b & 0xff));
			}
			return sb.toString();
		}
	}
}

/*
 * Exercises AudioCacheService's download cache against a local HttpServer run by the test. Each
 * test starts the service with action intents, then checks the files on disk, the cache status and
 * the broadcasts. serve logs each request's path and Accept header, answers HTML for .html paths
 * and audio otherwise. For paths under /slow it sends 100 bytes and waits on cancelSent, so a
 * download can be caught half done. Host delivers the started intents, while sent and until read
 * and wait for broadcasts.
 */
package jss.aghanimaher.zain.app.ma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The download cache through AudioCacheService's intents, against a server of the test's on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of the extra keys.
	 */
	private static final String X = "jss.aghanimaher.zain.app.ma.extra.";
	/**
	 * Prefix of the cache's actions and broadcasts.
	 */
	private static final String A = "jss.aghanimaher.zain.app.ma.AudioCache.";
	/**
	 * Filled in setUp with a varying byte pattern, so a byte-for-byte compare catches wrong
	 * offsets or truncation.
	 */
	private static final byte[] TONE = new byte[20000];

	private HttpServer server;
	private final List<String> requests = new ArrayList<>();
	/**
	 * firstChunk tells the test that a slow response has begun. cancelSent lets the server thread
	 * send the rest.
	 */
	private final CountDownLatch firstChunk = new CountDownLatch(1), cancelSent = new CountDownLatch(1);
	private Host host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// The array is static and is refilled with the same values before every test.
		for (int i = 0; i < TONE.length; i++) TONE[i] = (byte) (i * 7);
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		host = new Host();
		// Taken from the host so that run delivers intents to this same instance.
		cache = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Releasing the latch keeps a slow handler from waiting its full 5 s when stop is called.
		cancelSent.countDown();
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		// Exchanges are handled on the server's threads while the test reads the list, so access
		// is synchronized.
		synchronized (requests) {
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
		}
		boolean html = path.endsWith(".html"), slow = path.startsWith("/slow");
		exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/wav");
		// A length of 0 makes HttpServer send a chunked body of unknown length. Otherwise the
		// exact length of TONE is declared.
		exchange.sendResponseHeaders(200, slow ? 0 : TONE.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(TONE, 0, slow ? 100 : TONE.length);
			if (slow) {
				out.flush();
				firstChunk.countDown();
				// After at most 5 s the whole TONE is written again. If the client has closed, the
				// write throws and the catch below ends the exchange.
				cancelSent.await(5, TimeUnit.SECONDS);
				out.write(TONE);
			}
		} catch (Exception e) {
			// the downloader hung up
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void start(String action, String fromUri, String fileName) {
		// An explicit intent to AudioCacheService whose action is built from the prefix, for
		// example "…AudioCache.action.DOWNLOAD".
		host.startService(new Intent(A + "action." + action, null, host.app, AudioCacheService.class)
				.putExtra(X + "FROM_URI", fromUri).putExtra(X + "FILENAME", fileName));
	}

	/** The app's broadcasts of this action, oldest first. */
	private List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) found.add(i);
		}
		return found;
	}

	/** Runs the host until what an AsyncTask or a worker sends has arrived (at most 5 s). */
	private void until(BooleanSupplier done) throws InterruptedException {
		// 250 rounds of 20 ms cap the wait at 5 s. On timeout it just returns, and the caller's
		// assertion then fails.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			host.run();
		}
	}

	private Intent await(String action) throws InterruptedException {
		until(() -> !sent(action).isEmpty());
		// Returns null when nothing arrived, so the caller fails on getStringExtra.
		return sent(action).isEmpty() ? null : sent(action).get(0);
	}

	@Test
	public void downloadCachesTheFileAndASecondDownloadAnswersAlreadyInCache() throws Exception {
		// The path has an encoded space and a query. The cached file name should end in
		// "_a_20b.wav", and the server sees the decoded path "/tones/a b.wav".
		String tone = url("/tones/a%20b.wav?x=1");
		start("DOWNLOAD", tone, null);

		String path = cache.getFilePath(tone);
		assertTrue(path, path.startsWith(cache.getCacheDirectory() + "/") && path.endsWith("_a_20b.wav"));
		assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(tone));
		assertTrue(cache.isCached(tone));
		assertEquals(path, sent(A + "broadcast.DOWNLOADING").get(0).getStringExtra(X + "TO_PATH"));
		assertEquals(tone, sent(A + "broadcast.DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
		assertEquals("[/tones/a b.wav audio/*]", requests.toString());

		// A second download of a cached URI answers ALREADY_IN_CACHE, sets the status to READY and
		// makes no new request.
		start("DOWNLOAD", tone, null);
		assertEquals(path, sent(A + "broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(X + "TO_PATH"));
		assertEquals(CacheItem.Status.READY, cache.getStatus(tone));
		assertEquals(1, requests.size());
	}

	@Test
	public void anHtmlAnswerIsRefusedAndEndsInError() {
		String page = url("/404.html");
		start("DOWNLOAD", page, null);

		// A text/html answer is refused. The status becomes ERROR, no file is left, the message
		// names the content type and DOWNLOADING is never sent.
		assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
		assertFalse(cache.isCached(page));
		assertFalse(new File(cache.getFilePath(page)).exists());
		assertEquals(page, sent(A + "broadcast.ERROR").get(0).getStringExtra(X + "FILE"));
		assertTrue(sent(A + "broadcast.ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		assertTrue(sent(A + "broadcast.DOWNLOADING").isEmpty());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String tone = url("/a.wav");
		start("DOWNLOAD", tone, null);
		File file = new File(cache.getFilePath(tone));
		assertTrue(file.exists());

		start("DELETE", tone, null);
		// The DELETED broadcast comes from background work, so await polls for it.
		assertEquals(file.getPath(), await(A + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(tone));
		// After a delete the status goes back to READY, not to an error.
		assertEquals(CacheItem.Status.READY, cache.getStatus(tone));
	}

	@Test
	public void cancelStopsADownloadMidway() throws Exception {
		String slow = url("/slow.wav");
		// The service queues the download; FileDownloader's worker runs it on its own thread, as
		// on a device, so that the CANCEL can come while it runs.
		cache.onStartCommand(new Intent(A + "action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", slow), 0, 1);
		// The FileDownloader start that the service queued is taken here, so Host.run does not
		// handle it on the test thread.
		Intent download = shadowOf(host.app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		// Waits until the server has sent the first 100 bytes, so the download is really under
		// way.
		assertTrue(firstChunk.await(5, TimeUnit.SECONDS));
		// The status change is posted to the main looper, so the test polls until it shows.
		until(() -> cache.getStatus(slow) == CacheItem.Status.DOWNLOADING);
		assertEquals(CacheItem.Status.DOWNLOADING, cache.getStatus(slow));

		// As the track menu's Cancel sends it.
		host.startService(new Intent("jss.aghanimaher.zain.app.ma.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class).putExtra(X + "FROM_URI", slow));
		// The server is released only after CANCEL was delivered, so the worker meets the cancel
		// before the rest of the body arrives.
		cancelSent.countDown();
		worker.join(5000);
		assertFalse(worker.isAlive());
		// Delivers what the worker posted while finishing.
		host.run();

		assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(slow));
		assertFalse(cache.isCached(slow));
		assertFalse(new File(cache.getFilePath(slow)).exists());
		// Neither the final file nor its ".part" file remains after a cancel.
		assertFalse(new File(cache.getFilePath(slow) + ".part").exists());
		assertTrue(sent(A + "broadcast.DOWNLOADED").isEmpty());
	}

	@Test
	public void saveThenLoadInANewServiceBringsTheEntriesBack() throws Exception {
		String tone = url("/a.wav");
		start("DOWNLOAD", tone, null);
		String path = cache.getFilePath(tone);
		// SAVE_CACHE takes only a file name and no URI.
		start("SAVE_CACHE", null, "test_cache.dat");
		assertEquals("test_cache.dat", sent(A + "broadcast.SAVED").get(0).getStringExtra(X + "FILENAME"));

		// A later start of the app: a new host, a new service with an empty cache.
		host = new Host();
		AudioCacheService later = host.service(AudioCacheService.class);
		// A fresh service instance that does not know the earlier entry.
		assertTrue(later != cache && !later.contains(tone));
		// Loading a missing file gives exactly one ERROR broadcast and no LOADED.
		start("LOAD_CACHE", null, "missing.dat");
		assertEquals(1, sent(A + "broadcast.ERROR").size());
		assertTrue(sent(A + "broadcast.LOADED").isEmpty());
		start("LOAD_CACHE", null, "test_cache.dat");

		assertEquals("test_cache.dat", sent(A + "broadcast.LOADED").get(0).getStringExtra(X + "FILENAME"));
		// A successful load records the file name on the service.
		assertEquals("test_cache.dat", later.cacheFileName);
		assertTrue(later.isCached(tone));
		assertEquals(path, later.getFilePath(tone));
		assertEquals(CacheItem.Status.DOWNLOADED, later.getStatus(tone));
		// The loaded map tells its status changes again.
		start("DOWNLOAD", tone, null);
		// The last STATUS_CHANGE after re-downloading a loaded entry is READY, just as for an
		// entry already in cache.
		assertEquals("READY", sent(A + "broadcast.STATUS_CHANGE").get(sent(A + "broadcast.STATUS_CHANGE").size() - 1).getStringExtra(X + "STATUS"));
	}
}

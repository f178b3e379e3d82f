/*
 * Robolectric tests of the track long-press menu and of the Track info dialog for an asset, a
 * missing asset, a server file and a live stream, plus the share entry and MetadataTask.parse.
 * Tags come from ShadowMediaMetadataRetriever, keyed by data source. A live stream's status page
 * comes from a small raw-socket server whose thread counts GET /7.html requests and holds each
 * reply until the answer latch opens. tearDown closes that server and resets DataSource, so keys
 * registered in one test do not reach the next.
 */
package jss.aghanimaher.zain.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts status-page requests, so tests can prove the page was fetched exactly once.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private ServerSocket server;
	/**
	 * A count of zero lets replies go out at once; a test swaps in a latch of 1 to hold the reply
	 * back.
	 */
	private CountDownLatch answer = new CountDownLatch(0);

	@After
	public void tearDown() throws Exception {
		if (server != null) {
			server.close();
		}
		DataSource.reset();
	}

	/** A status server on 127.0.0.1 that answers every request with the page. */
	private String serve(String page) throws Exception {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// If no request comes, accept gives up after 10 s; the exception is caught below and the
		// thread ends.
		server.setSoTimeout(10000);
		Thread thread = new Thread(() -> {
			try {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						socket.setSoTimeout(5000);
						InputStream in = socket.getInputStream();
						String head = "";
						// Reads byte by byte up to the blank line that ends the headers; any
						// request body is left unread.
						for (int c; !head.endsWith("\r\n\r\n") && (c = in.read()) != -1; ) {
							head += (char) c;
						}
						// Only GET /7.html is counted; the URL handed back ends in /stream, so the
						// screen itself must request /7.html on that host.
						if (head.startsWith("GET /7.html ")) {
							requests.incrementAndGet();
						}
						// Waits at most 5 s for the latch, so a test can cancel while the request
						// is still open.
						answer.await(5, TimeUnit.SECONDS);
						OutputStream out = socket.getOutputStream();
						// An HTTP/1.0 reply without a length: the client reads until the socket
						// closes at the end of the try block.
						out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + page).getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
				}
			} catch (Exception e) {
				// Closed by the test.
			}
		});
		// Daemon, so a thread still blocked in accept cannot keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/stream";
	}

	/**
	 * No server in these tests listens here; tags for this URL come only from
	 * ShadowMediaMetadataRetriever.
	 */
	private static final String SONG = "http://127.0.0.1:9/song.mp3";

	/** Saves a playlist of a missing asset, a live stream and a file on a server; the screen loads it on create. */
	private Host launchWithSaved(String streamUrl) throws Exception {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.key = "Audio224213/playlist_702385_408968_224213";
		// Row 0 is a missing asset, row 1 a live stream and row 2 a server file; the last array
		// gives each track's source type.
		builder.setTracks(new String[]{"missing.wav", streamUrl, SONG}, new String[]{"Gone", "Radio", "Song"},
				new String[]{"", "", ""}, new String[]{"asset", "live", "url"});
		// Written before Host.launch, so the screen loads this list instead of the packaged one.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(Audio224213.PLAYLIST_DATA_FILENAME, Context.MODE_PRIVATE))) {
			new Playlist.Store(builder.build()).write(out);
		}
		return Host.launch();
	}

	/** Long-presses a row and returns its context menu dialog. */
	private static AlertDialog longPress(Host host, int row) {
		host.activity.trackList.getChildAt(row).performLongClick();
		host.run();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<String> entries(AlertDialog menu) {
		List<String> list = new ArrayList<>();
		ListAdapter adapter = menu.getListView().getAdapter();
		for (int n = 0; n < adapter.getCount(); n++) {
			// String.valueOf of each item gives the shown label that the tests compare against.
			list.add(String.valueOf(adapter.getItem(n)));
		}
		return list;
	}

	private static void choose(Host host, int row, String entry) {
		AlertDialog menu = longPress(host, row);
		// Choosing by label means a hidden entry such as Set as ringtone does not shift the other
		// choices.
		shadowOf(menu).clickOnItem(entries(menu).indexOf(entry));
		host.run();
	}

	/** Track info on a row; waits for the info dialog and returns it. */
	private static Dialog trackInfo(Host host, int row) throws InterruptedException {
		choose(host, row, "Track info");
		// Polls for up to 1000 × 10 ms = 10 s, running the main looper each time, because the info
		// arrives from a background task.
		for (int n = 0; n < 1000 && !host.activity.showingTrackInfo; n++) {
			Thread.sleep(10);
			host.run();
		}
		assertTrue(host.activity.showingTrackInfo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden view gives null, so assertNull proves that a section is hidden, not merely
		// empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void longPressMenuShowsTitleAndEntriesWithRingtoneOnlyWithTelephony() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A GSM phone counts as telephony, so the menu includes Set as ringtone.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		Host host = Host.launch();
		AlertDialog menu = longPress(host, 1);
		assertEquals("Tone B", shadowOf(menu).getTitle().toString());
		assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), entries(menu));
		menu.dismiss();

		// PHONE_TYPE_NONE drops only the ringtone entry and keeps the rest in order.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(List.of("Track info", "Set as notification sound", "Set as alarm sound", "Share"), entries(longPress(host, 1)));
	}

	@Test
	public void trackInfoOnAssetShowsItsTagsAndHidesEmptySections() throws Exception {
		// The device's tag reader: tags of tone_b.wav, keyed by its place in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// openFd gives the same start offset that the reader sees for row 1 (tone_b.wav), so the
		// key matches the tags registered below.
		long offset = app.getAssets().openFd("Audio224213/tone_b.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "B natural");
		Host host = Host.launch();

		Dialog dialog = trackInfo(host, 1);
		assertEquals("Tone B", text(dialog, R.id.title_text));
		assertEquals("The Band", text(dialog, R.id.artist_text));
		assertEquals("B natural", text(dialog, R.id.description_text));
		// Both the album heading and the album text hide when no album tag exists, and the stream
		// status section is hidden for a file.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
		assertNull(text(dialog, R.id.album_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void missingAssetShowsDialogWithTitle() throws Exception {
		// Only row 0 is opened, so the stream address is never requested.
		Host host = launchWithSaved("http://127.0.0.1:9/stream");
		Dialog dialog = trackInfo(host, 0);
		assertEquals("Gone", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.artist_text));
	}

	@Test
	public void serverTrackShowsTagsOfThatFile() throws Exception {
		// Keyed by the URL itself, since the server file's address is the reader's data source.
		ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live at Home");
		Host host = launchWithSaved("http://127.0.0.1:9/stream");
		Dialog dialog = trackInfo(host, 2);
		assertEquals("Song", text(dialog, R.id.title_text));
		assertEquals("Live at Home", text(dialog, R.id.album_text));
		assertNull(text(dialog, R.id.artist_text));
	}

	@Test
	public void liveStreamShowsServerStatusAndSong() throws Exception {
		// The status line reads: 5 current listeners, online 1, peak 12, max 100, 4 unique,
		// bitrate 128, then the song; commas after the sixth field stay part of the song.
		Host host = launchWithSaved(serve("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>5,1,12,100,4,128,Artist - Song, Live</body></html>"));
		Dialog dialog = trackInfo(host, 1);
		String nl = System.getProperty("line.separator");
		// The title joins the playlist name and the song with a blank line between them.
		assertEquals("Radio" + nl + nl + "Artist - Song, Live", text(dialog, R.id.title_text));
		assertEquals("Stream is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 12" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals(1, requests.get());
	}

	@Test
	public void nonStatusPageShowsTitleAloneAndIsNotAskedAgain() throws Exception {
		String url = serve("<html><body><h1>SHOUTcast Administrator</h1></body></html>");
		Host host = launchWithSaved(url);
		Dialog dialog = trackInfo(host, 1);
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		// The URL is stored as lastBadHtml, so the second Track info below makes no request and
		// the count stays at 1.
		assertEquals(url, host.activity.lastBadHtml);
		((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run();
		// OK clears showingTrackInfo, so the next trackInfo call waits for a new dialog.
		assertFalse(host.activity.showingTrackInfo);

		dialog = trackInfo(host, 1);
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertEquals(1, requests.get());
	}

	@Test
	public void cancellingProgressDialogDropsTheAnswer() throws Exception {
		// Holds the server's reply until after the progress dialog has been cancelled.
		answer = new CountDownLatch(1);
		Host host = launchWithSaved(serve("<html><body>5,1,12,100,4,128,Song</body></html>"));
		choose(host, 1, "Track info");
		// The task is taken before cancelling so it can still be followed afterwards.
		ExpandTask<?, ?> task = host.activity.infoTask;
		((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
		host.run();
		// Releases the reply; the task must then finish without showing the info dialog.
		answer.countDown();
		for (int n = 0; n < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; n++) {
			Thread.sleep(10);
			host.run();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		assertFalse(host.activity.showingTrackInfo);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void progressDialogWithoutATrackReportsTheError() {
		// As when the framework restores the progress dialog after its request is gone.
		Host host = Host.launch();
		host.activity.showDialog(3);
		host.run();
		assertEquals("Unable to get the track info", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareInTrackMenuSendsThatTrack() {
		Host host = Host.launch();
		// Row 2 is Tone C, and the share text names it.
		choose(host, 2, "Share");
		Intent sent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone C", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void parsesStatusLineAndRefusesOtherPages() {
		// Tags are stripped and &amp; and &quot; decoded; online 0 still parses, and commas past
		// the sixth field belong to the description.
		StreamMetadata metadata = MetadataTask.parse("<HTML><BODY bgcolor=\"#fff\">3,0,7,50,2,64,A &amp; B, &quot;C&quot;</BODY></HTML>");
		assertEquals(3, metadata.currentListeners);
		assertEquals(0, metadata.online);
		assertEquals(7, metadata.peakListeners);
		assertEquals(50, metadata.maxListeners);
		assertEquals(2, metadata.uniqueListeners);
		assertEquals(64, metadata.bitrate);
		assertEquals("A & B, \"C\"", metadata.getDescription());
		// Null for only five fields, for a non-numeric field, and for a line with no HTML around
		// it.
		assertNull(MetadataTask.parse("<html><body>3,1,7,50,2</body></html>"));
		assertNull(MetadataTask.parse("<html><body>x,1,7,50,2,64,Song</body></html>"));
		assertNull(MetadataTask.parse("3,1,7,50,2,64,Song"));
	}
}

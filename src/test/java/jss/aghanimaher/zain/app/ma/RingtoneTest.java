/*
 * Robolectric tests of setting a track as the default ringtone, notification or alarm sound. Each
 * test either drives the screen's long-press menu or starts SetRingtoneService directly. It then
 * reads back the media store row that RingtoneManager's actual default URI points at and checks
 * that row's name, pending flag, folder, bytes and type flags. Each test sets the write-settings
 * app-op and the storage permission through shadows. Download tests run a local HttpServer on a
 * free port and stop it in finally, so the port is released even when an assertion fails.
 */
package jss.aghanimaher.zain.app.ma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	@Before
	public void setUp() {
		// One storage root for the public folders and for Robolectric's FakeMediaProvider, as on a device.
		Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
		// Both roots are the same temp folder, so getExternalStoragePublicDirectory(folder) in
		// assertDefault resolves under the same tree the provider writes files into.
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		// Any state other than MEDIA_MOUNTED would make external storage read as unavailable to
		// code that checks it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Long-clicks the track's row and picks the context menu entry of the group. */
	private static void pick(Host host, int position, int group) {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so position
		// must be a row already on screen.
		host.activity.trackList.findViewHolderForAdapterPosition(position).itemView.performLongClick();
		ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int n = 0; n < list.getCount(); n++) {
			// Entries are matched by group id rather than by index because the menu's length
			// varies; without telephony the ringtone entry is left out, which shifts every later
			// index.
			if (((MenuItem) list.getItemAtPosition(n)).getGroupId() == group) {
				list.performItemClick(null, n, n);
				return;
			}
		}
		// Reached only when no entry carries the group, for example group 1 (ringtone) on a device
		// without telephony.
		fail("no menu entry of group " + group);
	}

	/**
	 * MODE_ALLOWED lets a request go straight through; MODE_ERRORED makes the screen ask first, as
	 * withoutWriteSettingsTheConfirmDialogAsksFirst shows.
	 */
	private static void setWriteSettings(Host host, int mode) {
		AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	/** The media store's entry (Robolectric's FakeMediaProvider) that the default sound of the type points at. */
	private static ContentValues defaultRow(Host host, int type) {
		// A null URI means no default of this type has been written, which tests use to prove that
		// nothing was set.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		if (uri == null) {
			return null;
		}
		try (Cursor cursor = host.app.getContentResolver().query(uri, null, null, null, null)) {
			// A URI that points at no row fails here instead of returning an empty row.
			assertTrue(cursor.moveToFirst());
			ContentValues row = new ContentValues();
			// Copies every column, so callers can read DISPLAY_NAME, IS_PENDING, DATA, TITLE,
			// MIME_TYPE and the IS_* flags from one object.
			DatabaseUtils.cursorRowToContentValues(cursor, row);
			return row;
		}
	}

	/** Asserts that the default sound of the type is the named entry, its file in the folder holding content. */
	private static ContentValues assertDefault(Host host, int type, String folder, String name, byte[] content) throws Exception {
		ContentValues row = defaultRow(host, type);
		assertEquals(name, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		// The row must no longer be pending, so an insert that was never finished fails here.
		assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		// The file must lie directly in the public folder for its type, for example Ringtones for
		// TYPE_RINGTONE.
		assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		return row;
	}

	private static byte[] asset(Host host, String name) throws Exception {
		// The expected content is the app's own asset, so a copy that differs by even one byte
		// fails the comparison in assertDefault.
		try (InputStream in = host.app.getAssets().open("Audio224213/" + name)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void eachEntryMakesTheTrackTheDefaultSoundOfItsType() throws Exception {
		Host host = Host.launch();
		setWriteSettings(host, AppOpsManager.MODE_ALLOWED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		// Group n + 1 maps to types[n]: 1 is ringtone, 2 notification, 3 alarm. Row 1 is Tone B
		// (tone_b.wav).
		for (int n = 0; n < 3; n++) {
			pick(host, 1, n + 1);
			host.run();
			ContentValues row = assertDefault(host, types[n], folders[n], "tone_b.wav", asset(host, "tone_b.wav"));
			assertEquals("Tone B", row.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
			for (int f = 0; f < 3; f++) {
				// Only the flag of the type just set is 1; at n = 1, for example, IS_NOTIFICATION
				// is 1 and IS_RINGTONE and IS_ALARM are 0, so flags from earlier passes must not
				// carry over to this row.
				assertEquals(flags[f], f == n ? 1 : 0, (int) row.getAsInteger(flags[f]));
			}
		}
	}

	@Test
	public void withoutWriteSettingsTheConfirmDialogAsksFirst() throws Exception {
		Host host = Host.launch();
		// With write settings denied, picking notification (group 2) on row 0 must show the
		// confirm dialog instead of setting anything.
		setWriteSettings(host, AppOpsManager.MODE_ERRORED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(host, 0, 2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.write_settings_permission_request),
				((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.run();
		// Cancel starts no settings screen and leaves no notification default.
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		assertNull(defaultRow(host, RingtoneManager.TYPE_NOTIFICATION));

		// OK opens the write-settings screen; coming back with access granted resumes the request.
		pick(host, 0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run();
		// The positive button starts the system write-settings screen, scoped to this package by
		// its data URI.
		Intent settings = shadowOf(host.activity).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
		// Access is granted before the result is delivered, as when the user allows it there;
		// receiveResult then hands RESULT_OK back to the activity.
		setWriteSettings(host, AppOpsManager.MODE_ALLOWED);
		shadowOf(host.activity).receiveResult(settings, Activity.RESULT_OK, null);
		host.run();
		// Row 0 is tone_a.wav, so the resumed request sets that track as the notification sound.
		assertDefault(host, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_a.wav", asset(host, "tone_a.wav"));
	}

	@Test
	public void liveStreamIsRefused() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Playlist.Builder builder = new Playlist.Builder(app);
		// The key and PLAYLIST_DATA_FILENAME are the ones the screen loads on create, so writing
		// them before Host.launch replaces its track list.
		builder.key = "Audio224213/playlist_702385_408968_224213";
		// No server listens on this address; the refusal must come from the track's "live" type,
		// before any request is made.
		builder.setTracks(new String[]{"http://127.0.0.1:9/live"}, new String[]{"Radio"}, new String[]{""}, new String[]{"live"});
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(Audio224213.PLAYLIST_DATA_FILENAME, 0))) {
			new Playlist.Store(builder.build()).write(out);
		}
		Host host = Host.launch();
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(host, 0, 3);
		// The toast fills in the sound's name from a string resource, here alarm_sound for group
		// 3.
		assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// Proves that no service was started for the live stream.
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	/** Serves body with the content type on 127.0.0.1; returns the server. */
	private static HttpServer serve(String contentType, byte[] body) throws Exception {
		// Port 0 picks a free port; callers build their URL from getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// Passing body.length as the length makes the client read exactly the body and nothing
			// more.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/**
	 * Builds the service intent by hand, bypassing the menu; Source.URL marks the track as one the
	 * service must fetch from the address.
	 */
	private static Intent request(Host host, String url, int type) {
		Intent i = new Intent(host.app, SetRingtoneService.class);
		i.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(url, "Song", "", AudioItem.Source.URL, 0));
		i.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio224213");
		i.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		return i;
	}

	@Test
	public void urlTrackIsDownloadedWithTheServersType() throws Exception {
		HttpServer server = serve("audio/mpeg", new byte[]{1, 2, 3});
		try {
			Host host = new Host();
			// The last path segment "song" together with the server's audio/mpeg type gives the
			// file name song.mp3 asserted below; the query x=1 does not appear in the name.
			host.startService(request(host, "http://127.0.0.1:" + server.getAddress().getPort() + "/music/song?x=1", RingtoneManager.TYPE_ALARM));
			ContentValues row = assertDefault(host, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "song.mp3", new byte[]{1, 2, 3});
			assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
			// The last broadcast reports success.
			List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
			assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, sent.get(sent.size() - 1).getAction());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void htmlPageIsRefusedWithAnError() throws Exception {
		// The URL ends in .mp3, so the refusal must come from the text/html content type, not from
		// the file extension.
		HttpServer server = serve("text/html", "<html></html>".getBytes("UTF-8"));
		try {
			Host host = new Host();
			host.startService(request(host, "http://127.0.0.1:" + server.getAddress().getPort() + "/page.mp3", RingtoneManager.TYPE_RINGTONE));
			List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
			Intent error = sent.get(sent.size() - 1);
			assertEquals(SetRingtoneService.ACTION_ERROR, error.getAction());
			// The error message has to carry the type that was received.
			assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_MESSAGE).contains("text/html"));
			String[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).list();
			// list() gives null when the folder was never created, which counts as no files.
			assertEquals(0, files == null ? 0 : files.length);
			assertNull(defaultRow(host, RingtoneManager.TYPE_RINGTONE));
		} finally {
			server.stop(0);
		}
	}
}

/*
 * Checks Audio224213_PlaylistManager's save, load, expand and cancel actions. It starts their
 * intents through Host and reads back the status the manager records and the broadcasts it sends.
 * Playlists are built with Playlist.Builder and written straight into the data file with
 * Playlist.Store. ageSavedFile rewrites that file's JSON timestamp to make it look old. The last
 * test launches the screen to show that it loads the saved playlist, expands on refresh, saves on
 * stop and re-expands a stale file.
 */
package jss.aghanimaher.zain.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and broadcast names carry the Audio224213 prefix; extra keys do not.
	 */
	private static final String ACTION = "jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.action.";
	private static final String BROADCAST = "jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.";
	private static final String EXTRA = "jss.aghanimaher.zain.app.ma.PlaylistManager.extra.";
	private static final String FILE = Audio224213.PLAYLIST_DATA_FILENAME;

	private final Host host = new Host();

	private Intent intent(String action) {
		// Every intent names the same data file.
		return new Intent(ACTION + action, null, host.app, Audio224213_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
	}

	private static Playlist playlist(String... titles) {
		Playlist.Builder builder = new Playlist.Builder(null);
		// The loaded playlist's folder is asserted as "Audio224213", the part of this key before
		// the slash.
		builder.key = "Audio224213/playlist_702385_408968_224213";
		String[] files = new String[titles.length];
		String[] types = new String[titles.length];
		for (int n = 0; n < titles.length; n++) {
			// Track n gets URL ".../n.mp3" and type "url", and each title is also used as its
			// description.
			files[n] = "http://127.0.0.1/" + n + ".mp3";
			types[n] = "url";
		}
		builder.setTracks(files, titles, titles, types);
		return builder.build();
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			// The prefix is stripped, so the list holds names like "PLAYLIST_SAVED".
			actions.add(i.getAction().replace(BROADCAST, ""));
		}
		return actions;
	}

	private PlaylistManagerStatus status() {
		return Audio224213_PlaylistManager.loadStatus(host.app);
	}

	private void save(Playlist p) throws Exception {
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
			new Playlist.Store(p).write(out);
		}
	}

	private void ageSavedFile(long milliseconds) throws Exception {
		File file = host.app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The stored time becomes now minus the given age.
		json.put("timestamp", System.currentTimeMillis() - milliseconds);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void saveThenLoadBringsThePlaylistBack() {
		Playlist saved = playlist("One", "Two");
		saved.setCurrentIndex(1);
		// SAVE writes the manager's static current playlist.
		Audio224213_PlaylistManager.setCurrentPlaylist(saved);
		host.startService(intent("SAVE"));
		assertEquals(PlaylistManagerStatus.SAVED, status());
		// Cleared so that only LOAD can bring the playlist back.
		Audio224213_PlaylistManager.setCurrentPlaylist(null);
		host.startService(intent("LOAD"));
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
		assertEquals(PlaylistManagerStatus.FRESH, status());
		Playlist loaded = Audio224213_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSameAs(saved));
		assertEquals(saved.items, loaded.items);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals("Audio224213", loaded.folder);
	}

	@Test
	public void missingStaleAndUnreadableFilesAreNotLoaded() throws Exception {
		// With no file yet, LOAD records NOT_FOUND.
		host.startService(intent("LOAD"));
		assertEquals(PlaylistManagerStatus.NOT_FOUND, status());
		save(playlist("One"));
		// 90000000 ms is 25 h, older than the 86400000 ms (24 h) limit below, so the status
		// becomes STALE.
		ageSavedFile(90000000L);
		host.startService(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals(PlaylistManagerStatus.STALE, status());
		// A max age of 0 turns the age rule off.
		host.startService(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals(PlaylistManagerStatus.FRESH, status());
		// Text that is not a playlist makes the next load end in ERROR_LOADING.
		try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		host.startService(intent("LOAD"));
		assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
		// One broadcast per LOAD, in order; only the load with age 0 succeeded.
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts());
	}

	@Test
	public void expandBuildsFromTheArraysAndSaves() {
		// An empty playlist is current before expanding.
		Audio224213_PlaylistManager.setCurrentPlaylist(playlist());
		host.startService(intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio224213_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio224213_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio224213_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio224213_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// EXPANDED is sent before SAVED because saving follows the expansion.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		Playlist expanded = Audio224213_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Tone C", expanded.getItem(2).title);
		assertTrue(expanded.getItem(0).isLocalAsset());
		assertTrue(Playlist.isSaved(host.app));
	}

	@Test
	public void cancelStopsTheWork() throws Exception {
		// Built without Host, so CANCEL reaches onStartCommand and LOAD runs through
		// onHandleIntent on the same instance, after the cancel.
		Audio224213_PlaylistManager manager = Robolectric.buildService(Audio224213_PlaylistManager.class).create().get();
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		save(playlist("One"));
		manager.onHandleIntent(intent("LOAD"));
		assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
		// A cancelled load sends only ERROR.
		assertEquals(List.of("ERROR"), broadcasts());
	}

	@Test
	public void screenUsesTheSavedPlaylist() throws Exception {
		save(playlist("Saved one", "Saved two"));
		// Launching reads the saved file, so the list shows its two rows.
		Host screenHost = Host.launch();
		Audio224213 screen = screenHost.activity;
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Saved one", ((TextView) list.getChildAt(0).findViewById(R.id.track_row_title)).getText().toString());
		// Refresh expands from the arrays, with its progress shown meanwhile.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item's action view stays expanded until the EXPAND is delivered by run.
		assertTrue(refresh.isActionViewExpanded());
		screenHost.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(3, list.getAdapter().getItemCount());
		// The playlist is saved when the screen stops.
		host.app.deleteFile(FILE);
		screenHost.controller.pause().stop();
		screenHost.run();
		assertTrue(Playlist.isSaved(host.app));
		screenHost.controller.destroy();
		// A stale file is expanded again when the screen opens.
		save(playlist("Old"));
		// A file two days old counts as stale on the next launch, which expands to the three array
		// tracks and records SAVED.
		ageSavedFile(2 * 86400000L);
		screen = Host.launch().activity;
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(PlaylistManagerStatus.SAVED, status());
	}
}

/*
 * Drives the Audio224213 screen started by Host.launch and checks AudioService's state and the
 * screen's labels after taps, clicks and menu items. ShadowMediaPlayer makes every data source a 3
 * s track that is prepared at once, so idleFor advances playback, and a 3000 ms idle reaches a
 * track's end. Each helper runs the host after acting, so posted work and started intents are
 * handled before the asserts. playing() gives the title while playing and the state's name
 * otherwise.
 */
package jss.aghanimaher.zain.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Playback through the screen's rows, buttons and menu, with AudioService as the host runs it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
	private Host host;
	private AudioService service;

	@Before
	public void setUp() {
		// The device's decoder: every track lasts 3 s and is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		host = Host.launch();
		service = host.service(AudioService.class);
	}

	private void tapRow(int position) {
		RecyclerView recycler = host.activity.findViewById(R.id.recycler);
		// Without a measure and layout pass the RecyclerView creates no holders, and
		// findViewHolderForAdapterPosition would return null.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 2000);
		recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
		host.run();
	}

	private void click(int id) {
		host.activity.findViewById(id).performClick();
		host.run();
	}

	private String text(int id) {
		return ((TextView) host.activity.findViewById(id)).getText().toString();
	}

	private String playing() {
		return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
	}

	private String pref(String key) {
		// The preferences file named after the activity, opened in private mode (0).
		return host.app.getSharedPreferences("jss.aghanimaher.zain.app.ma.AudioActivity", 0).getString(key, null);
	}

	@Test
	public void playPauseResumeShareStop() {
		tapRow(1);
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, host.activity.findViewById(R.id.play).getVisibility());
		SeekBar seekBar = host.activity.findViewById(R.id.seekbar);
		// The seek bar's max equals the track's 3000 ms, and the total label shows "0:03".
		assertEquals(3000, seekBar.getMax());
		assertEquals("0:03", text(R.id.time_total));
		host.idleFor(1000);
		assertEquals("0:01", text(R.id.time_current));
		// After 1000 ms of looper time the progress is within 50 ms of 1000.
		assertEquals(1000, seekBar.getProgress(), 50);

		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service.getState());
		int paused = service.getPosition();
		View current = host.activity.findViewById(R.id.time_current);
		int visibility = current.getVisibility();
		host.idleFor(500);
		// While paused, the current-time label changes visibility within 500 ms.
		assertNotEquals(visibility, current.getVisibility());
		host.idleFor(1000);
		// The position stays frozen while paused.
		assertEquals(paused, service.getPosition());

		click(R.id.play);
		assertEquals("Tone B", playing());
		assertEquals(View.VISIBLE, current.getVisibility());
		host.idleFor(1000);
		// After resuming, the position advances by the idled 1000 ms.
		assertEquals(paused + 1000, service.getPosition(), 50);

		shadowOf(host.activity).clickMenuItem(R.id.share);
		// Share starts an ACTION_SEND with the current title in its text.
		Intent send = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Tone B", send.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(host.activity).clickMenuItem(R.id.stop);
		host.run();
		assertEquals("Stopped", playing());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.play).getVisibility());
		// After a stop the service reports -1 as its duration.
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void prevNextMoveTheTrackAndDraggingSeeks() {
		Playlist playlist = service.getPlaylist();
		// While stopped, next moves from 0 to 1 and the player does not start.
		click(R.id.next);
		assertEquals(1, playlist.getCurrentIndex());
		click(R.id.prev);
		click(R.id.prev);
		// The two prevs go 1 → 0 → 2, wrapping past the start.
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("Stopped", playing());

		click(R.id.next);
		// Next from the last index wraps to 0.
		assertEquals(0, playlist.getCurrentIndex());
		click(R.id.play);
		assertEquals("Tone A", playing());
		click(R.id.next);
		assertEquals("Tone B", playing());
		assertEquals("Tone B", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		// While playing, prev twice goes from Tone B to A and then wraps to C, and playback
		// continues.
		assertEquals("Tone C", playing());

		SeekBar seekBar = host.activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.run();
		assertEquals(2000, service.getPosition(), 50);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2000, seekBar.getProgress(), 50);
	}

	@Test
	public void shuffledPlaybackFollowsTheOrder() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		// A known order, which sequential playback from row 2 would not follow.
		service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		// Tapping row 2 plays Tone C. With the order 2, 0, 1 and repeat off, A follows, then B,
		// then playback stops.
		tapRow(2);
		host.idleFor(3000);
		assertEquals("Tone A", playing());
		host.idleFor(3000);
		assertEquals("Tone B", playing());
		host.idleFor(3000);
		assertEquals("Stopped", playing());
	}

	@Test
	public void repeatCyclesAndTheServiceHonoursIt() {
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
		tapRow(2);
		host.idleFor(3000);
		// ONE_TRACK: at the end of the track the same track starts again from 0.
		assertEquals("Tone C", playing());
		assertEquals(0, service.getPosition(), 50);

		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		host.idleFor(3000);
		// ALL_TRACKS: after the last track, C, playback wraps to A.
		assertEquals("Tone A", playing());

		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", pref("REPEAT_MODE"));
		host.idleFor(3000);
		// OFF: A leads on to B, and 6000 ms later C has played and playback has stopped.
		assertEquals("Tone B", playing());
		host.idleFor(6000);
		assertEquals("Stopped", playing());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void aTrackThatCannotBeOpenedIsReported() {
		// A URL that cannot be opened leaves the player stopped, and the title shows the failure.
		service.getPlaylist().getItem(0).url = "missing.wav";
		tapRow(0);
		assertEquals("Stopped", playing());
		assertEquals("Unable to play Tone A", text(R.id.track_title));
	}
}

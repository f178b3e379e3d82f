/*
 * Plays one playlist track at a time. It creates a fresh MediaPlayer for every track and discards
 * it on stop, on error or when the next track opens. Commands arrive either as started intents
 * (PLAY, PAUSE, STOP, PREV, NEXT) or as direct calls from a bound screen; PLAY does nothing until
 * setPlaylist has supplied a playlist. State moves through Stopped, Preparing, Playing and Paused,
 * and every setState mirrors the state into the playlist and broadcasts it within this package.
 * Callbacks from an already released player are ignored by comparing them against the current one.
 */
package jss.aghanimaher.zain.app.ma;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import jss.aghanimaher.zain.app.ma.Playlist.AdvanceReason;
import jss.aghanimaher.zain.app.ma.Playlist.RepeatMode;
import jss.aghanimaher.zain.app.ma.Playlist.ShuffleMode;

/**
 * Plays the tracks of a playlist, one MediaPlayer per track. The screen binds it, hands it its
 * playlist and starts it with the actions below; every change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "jss.aghanimaher.zain.app.ma.audio.action.";
	private static final String BROADCAST = "jss.aghanimaher.zain.app.ma.broadcast.";
	private static final String EXTRA = "jss.aghanimaher.zain.app.ma.extra.";

	/** The index PLAY starts from when its intent names no track. */
	public int startIndex;

	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	/** Index in the playlist of the track the player holds. */
	private int playingIndex = -1;
	/**
	 * Passed through from intents and echoed in every STATE_CHANGED broadcast; the service makes
	 * no other use of it.
	 */
	private int playerType;
	private boolean autoPlay;
	/**
	 * Used only while no playlist is set; getRepeatMode prefers the playlist's value.
	 */
	private RepeatMode repeatMode = RepeatMode.OFF;

	@Override
	public IBinder onBind(Intent intent) {
		// The binding intent may also carry PLAYER_TYPE, so it is read here, before any state
		// broadcast.
		readPlayerType(intent);
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			readPlayerType(intent);
			if (action.equals(getPlayAction())) {
				// A PLAY with no TRACK_INDEX extra starts from startIndex.
				play(intent.getIntExtra(EXTRA + "TRACK_INDEX", startIndex));
			} else if (action.equals(getPauseAction())) {
				pause();
			} else if (action.equals(getStopAction())) {
				stop();
			} else if (action.equals(getPrevAction())) {
				skip(false);
			} else if (action.equals(getNextAction())) {
				skip(true);
			}
		}
		// With START_NOT_STICKY, the system does not restart a killed service with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPrevAction() {
		return ACTION + "PREV";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isIdle() {
		return state == PlayerState.Stopped;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	/** True while the track comes from a live stream or a web URL rather than the app's assets. */
	public boolean isStreaming() {
		return currentItem != null && state != PlayerState.Stopped && (currentItem.source.isLive() || currentItem.hasUrl());
	}

	/** True once the player holds a prepared track, playing or paused. */
	public boolean hasTrack() {
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The track's title, else its URL; empty without a track. */
	public String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		String title = currentItem.title;
		return title != null && title.length() > 0 ? title : (currentItem.url != null ? currentItem.url : "");
	}

	public int getPosition() {
		// Returns -1 while stopped or preparing.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/** Seeks within the prepared track; POSITION_CHANGED follows when the seek completes. */
	public void seekTo(int position) {
		if (hasTrack()) {
			// The position is clamped to the range from 0 to the duration, e.g. a seek to 90000 in
			// a 60000 ms track goes to 60000.
			player.seekTo(Math.max(0, Math.min(position, player.getDuration())));
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist; with auto play set, an idle service starts it at startIndex. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// autoPlay is cleared so it fires only once. A service that is not idle keeps its current
		// track and just holds the new playlist.
		if (autoPlay && playlist != null && isIdle()) {
			autoPlay = false;
			play(startIndex);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			// Written to both places so the mode applies to the current playlist now and is still
			// known when no playlist is set.
			playlist.repeatMode = mode;
		}
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	private void readPlayerType(Intent intent) {
		if (intent != null) {
			// Keeps the previous value when the extra is missing.
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		}
	}

	/** Plays the playlist's item at index; resumes instead when paused on that same track. */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		// The same index and the same URL while not stopped means no reopen. Preparing and Playing
		// are left alone; only Paused resumes.
		if (state != PlayerState.Stopped && index == playingIndex && AudioItem.isSameTrack(item, currentItem)) {
			playlist.setCurrentIndex(index);
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		playlist.setCurrentIndex(index);
		open(index);
	}

	/** Opens the item at index in a new player and prepares it; Preparing, then Playing. */
	private void open(int index) {
		// The old player is released before the new one is made, so only one exists and its late
		// callbacks fail the mp != player checks.
		releasePlayer();
		AudioItem item = playlist.getItem(index);
		currentItem = item;
		playingIndex = index;
		// Recorded in the playlist whether or not preparation succeeds.
		playlist.lastPlayedIndex = index;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isLocalAsset()) {
				// Asset URLs are relative to the playlist's folder in assets, e.g. folder "audio"
				// and url "a.mp3" open "audio/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer leaves closing the descriptor to the caller, who may close it
					// once setDataSource returns.
					fd.close();
				}
			} else {
				player.setDataSource(item.url);
			}
			// Prepares asynchronously; onPrepared starts playback, and onError reports a failure.
			player.prepareAsync();
		} catch (Exception e) {
			// errorMessage is evaluated before fail calls stop, while currentItem still names the
			// track.
			fail(errorMessage());
			return;
		}
		// Sent only after preparation has begun, in the order TRACK_CHANGED, STATE_CHANGED with
		// Preparing, then NOW_PLAYING_TEXT_CHANGED.
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		setState(PlayerState.Preparing);
		broadcastNowPlaying();
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		playingIndex = -1;
		setState(PlayerState.Stopped);
	}

	/** Moves to the next or previous track; it plays unless the service was stopped. */
	private void skip(boolean forward) {
		if (playlist == null) {
			return;
		}
		if (state != PlayerState.Stopped) {
			// The playlist is first realigned to the held track, so the step is taken from the
			// track actually playing.
			syncIndex();
		}
		// Whether a next or previous track exists is for the playlist to say; false leaves the
		// state and the player as they are.
		boolean moved = forward ? playlist.advance(AdvanceReason.MANUAL) : playlist.previous();
		if (!moved) {
			return;
		}
		if (state != PlayerState.Stopped) {
			open(playlist.getCurrentIndex());
		} else {
			// Nothing is opened while stopped; the new index is only announced.
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			// The screen redraws its list on a state broadcast.
			setState(PlayerState.Stopped);
		}
	}

	/** Points the playlist at the track the player holds, so it moves on from that one. */
	private void syncIndex() {
		// When the playlist no longer has the held track at playingIndex, its own current index is
		// left alone.
		if (playlist != null && AudioItem.isSameTrack(playlist.getItem(playingIndex), currentItem)) {
			playlist.setCurrentIndex(playingIndex);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A callback from a released player is dropped.
		if (mp != player) {
			return;
		}
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		syncIndex();
		// The playlist picks the next track; when it reports none, playback stops.
		if (playlist != null && playlist.advance(AdvanceReason.TRACK_ENDED)) {
			open(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail(errorMessage());
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mp == player && hasTrack()) {
			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition());
			broadcast(intent);
		}
	}

	/** The ERROR message for the current track. */
	private String errorMessage() {
		// unable_to_play is formatted with the track title, or with its URL when the title is
		// empty.
		return getString(R.string.unable_to_play, getTrackTitle());
	}

	/** Stops and reports why the track could not be played. */
	private void fail(String message) {
		// The caller builds the message before this stop, because stop clears currentItem, which
		// the title comes from.
		stop();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcastNowPlaying() {
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle());
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to this app's own receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}

package jss.aghanimaher.zain.app.ma;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jss.aghanimaher.zain.app.ma.CacheItem.Status;
import jss.aghanimaher.zain.app.ma.Playlist.AdvanceReason;
import jss.aghanimaher.zain.app.ma.Playlist.RepeatMode;
import jss.aghanimaher.zain.app.ma.Playlist.ShuffleMode;

public class Audio224213 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {
	/**
	 * Passed as the FILENAME extra on every load, expand and save request this activity sends to
	 * the playlist manager, so all three act on the same stored playlist.
	 */
	public static final String PLAYLIST_DATA_FILENAME = "Audio224213_playlist.json";
	/**
	 * Cache data file that cacheConnection asks the bound cache service to load, or to switch to
	 * if the service holds a different file.
	 */
	public static final String CACHED_DATA_FILENAME = "Audio224213_cache.dat";

	/**
	 * Bundle keys below are written in onSaveInstanceState and read back in onCreate, so a
	 * rotation keeps the status text, refresh state and any open or pending track-info dialog.
	 */
	private static final String STATUS_TEXT = "StatusText";

	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static boolean debugEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set in audioConnection.onServiceConnected and cleared in onDestroy; it is null until the
	 * bind completes, so every caller checks it first.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart registers
	 * only when the field is null, and onStop unregisters and nulls it.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Assigned only by cacheConnection; while it is null, download and delete requests fall back
	 * to intents sent to AudioCacheService.
	 */
	private AudioCacheService cacheService;

	/**
	 * Cancelled and dropped in onStop; its loop checks isCancelled so the cancel ends it early.
	 */
	private Audio224213.CacheSyncTask syncTask;

	/**
	 * Index of this class in the activity_000_classes array, found once in onCreate; stays -1 when
	 * the class is not listed, and is passed to ActivityNames.getName for the fallback share text.
	 */
	int activityIndex = -1;
	/**
	 * Vertical scroll offset of the track-info dialog; saved while the dialog is open and
	 * reapplied by onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;

	private String statusText;

	private MenuItem refreshItem;
	/**
	 * Track whose info is being fetched; non-null from the context-menu request until
	 * showTrackInfo or a cancel clears it, and saved as a Parcelable so a fetch interrupted by
	 * rotation starts again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background task filling the info dialog; cancelled when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	ExpandTask infoTask;
	/**
	 * Compared with a live stream's URL by isNewHtml: when they match, no metadata task is started
	 * and empty metadata is shown instead; saved and restored across rotation.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;

	/**
	 * Text shown in the track-info dialog; filled by setTrackInfo, read by onPrepareDialog case 2,
	 * and kept across rotation through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the dialog
	 * and onSaveInstanceState records its scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Position in the playlist of the track whose info was fetched.
	 */
	int trackLocation = -1;
	final Runnable progressDialogTask = new Runnable() {
		@Override
		public final void run() {
			showDialog(3);
		}
	};
	/**
	 * Redraws every row, e.g. after per-track icon state changes; it does nothing before the
	 * adapter exists.
	 */
	final Runnable showPerTrackIconsTask = new Runnable() {
		@Override
		public final void run() {
			if (trackList != null && trackList.getAdapter() != null) {
				trackList.getAdapter().notifyDataSetChanged();
			}
		}
	};
	/**
	 * Keeps the refresh item in the options menu; true whenever a saved, expandable playlist is in
	 * use.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh-animation request made before the menu item existed; onCreateOptionsMenu
	 * starts the animation once it has the item.
	 */
	private boolean progressPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when Playlist.isSaved reports a stored playlist; then onStop saves it and onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate always resets it to false; while true, the first of refreshTrackList or
	 * onServiceConnected to run with both playlist and service plays track 0 and clears it.
	 */
	private boolean pendingAutoPlay;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track position held while a
	 * permission dialog or the system settings screen is open; -1 in either means no request is
	 * pending.
	 */
	private int pendingRequest = -1;
	private int pendingPosition = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioCacheStore cacheStore;
	private boolean cacheBound;

	/**
	 * One Toast reused by showToast, so rapid shuffle or repeat toggles replace the text of the
	 * same toast instead of stacking new ones.
	 */
	private Toast toast = null;

	/**
	 * Toolbar swatch colour applied to the controls background in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Tints for the controls; applyTheme recomputes both from the theme or the toolbar title
	 * colour.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives; onStop unbinds if either is set, so a bind that has not yet connected is released
	 * too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on every blinker tick so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	final Handler handler = new Handler();
	/**
	 * The runnable toggles the current-time label; startBlinking and stopBlinking post and remove
	 * it on the blinker's own handler.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Display rotation recorded in onCreate; stays -1 when no default display is returned.
	 */
	private int rotation = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Group ids of the per-track context menu; onContextItemSelected switches on the group to pick
	 * the action, while the item id carries the track position.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio224213_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" style name.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Same class-name array that onCreate scans to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyTheme(titleTextColor);
	}

	/**
	 * Computes primaryColor and secondaryColor, then tints the controls: transport buttons, title
	 * and both time labels get the primary colour, the shuffle and repeat indicators the secondary
	 * one. With -1, primaryColor comes from the toolbar theme's text colour, or keeps its previous
	 * value when the theme attribute does not resolve.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, themeId));
			}
		} else {
			primaryColor = color;
		}
		// Secondary starts equal to primary and is replaced by the theme's secondary text colour
		// derived from primary when the theme resolves, so it is never left unset.
		secondaryColor = primaryColor;
		int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainTheme(this, themeId), primaryColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequest != -1 && pendingPosition != -1) {
						setRingtoneWithPermission(pendingRequest, pendingPosition);
					}
				} else {
					pendingRequest = -1;
					pendingPosition = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio224213_activity_title);

		// Inflating the stub puts the play, pause, prev, next, shuffle and repeat buttons into the
		// hierarchy; without it every findViewById below returns null and the listeners are
		// skipped.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated view has in its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields; updatePlayPause repeats the same lazy lookup, so either
		// place can be first to find them.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		trackList = findViewById(R.id.recycler);
		// The list's size does not change with its contents, letting RecyclerView skip a full
		// relayout when rows change.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Matches the class against the package name plus each array entry. Example: package
		// jss.aghanimaher.zain.app.ma and entries {"Foo", "Audio224213"} give index 1; when no
		// entry matches, the loop leaves index equal to the array length and it becomes -1.
		if (activityIndex == -1) {
			String[] classesArray = getResources().getStringArray(R.array.activity_000_classes);
			String name = getClass().getName();
			int index;
			String baseName = getPackageName() + ".";
			for (index = 0; index < classesArray.length; ++index) {
				String checkName = baseName + classesArray[index];
				if (name.equals(checkName)) {
					break;
				}
			}
			if (index >= classesArray.length) {
				index = -1;
			}
			activityIndex = index;
		}

		boolean rotating = false;
		// rotating is true only when an info fetch was under way at save time, since trackInfoItem
		// is saved only then.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			rotating = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Puts the last status text back in the title before the service or playlist data
			// arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		pendingAutoPlay = false;

		// When the playlist manager is idle, a saved playlist is loaded through it, otherwise the
		// playlist is built from resources right away. When the manager is busy, no new request is
		// sent; its broadcasts will deliver the result.
		if (!Audio224213_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isSaved(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Playlists older than a day are rebuilt. While track info is open or an
				// info request survived rotation, 0 is passed instead.
				long maxAgeInMilliseconds = (showingTrackInfo || rotating) ? 0L : DateUtils.DAY_IN_MILLIS;
				startPlaylistLoad(maxAgeInMilliseconds);
			} else {
				// Builds the playlist from the four parallel resource arrays, tagged with a key
				// that isSameAs comparisons use, with the stored shuffle and repeat preferences as
				// its initial modes.
				Playlist.Builder plBuilder = new Playlist.Builder(this);
				plBuilder.key = "Audio224213/playlist_702385_408968_224213";
				plBuilder.source = Playlist.Builder.Source.RESOURCES;
				Resources resources = getResources();
				plBuilder.setTracks(
						resources.getStringArray(R.array.Audio224213_track_files),
						resources.getStringArray(R.array.Audio224213_track_titles),
						resources.getStringArray(R.array.Audio224213_track_descriptions),
						resources.getStringArray(R.array.Audio224213_track_types));
				plBuilder.autoPolicy = Playlist.AutoPolicy.AUTOMATIC;
				plBuilder.initialShuffle = getShuffleMode();
				plBuilder.initialRepeat = getRepeatMode();
				plBuilder.className = getClass().getName();

				playlist = plBuilder.build();

				// Installs the adapter at once, since no manager broadcast will follow for a
				// resource-built playlist.
				refreshTrackList();
			}
		} else {
			// After a rotation the flags were already restored from the bundle; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isSaved(this);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh animation for an expansion already in progress; if the menu does
			// not exist yet, startRefreshAnimation defers it through progressPending.
			if (Audio224213_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad = findViewById(R.id.contentAdLayout);
		AdHelper.show(this, ad);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Resolves colours from the theme now; onToolbarSwatchReady may later replace them with
		// the toolbar's title colour.
		applyTheme(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListIndex();

		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the connection callback
			// then shares this playlist with it.
			Intent i = new Intent("jss.aghanimaher.zain.app.ma.audio.action.START", null, this, AudioService.class);
			i.putExtra("jss.aghanimaher.zain.app.ma.extra.PLAYER_TYPE", 0);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// All three receivers register for explicit action strings and the default category;
			// the service and playlist manager must broadcast those exact actions for the UI to
			// update.
			IntentFilter filter = new IntentFilter("jss.aghanimaher.zain.app.ma.broadcast.STATE_CHANGED");
			filter.addAction("jss.aghanimaher.zain.app.ma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("jss.aghanimaher.zain.app.ma.broadcast.POSITION_CHANGED");
			filter.addAction("jss.aghanimaher.zain.app.ma.broadcast.TRACK_CHANGED");
			filter.addAction("jss.aghanimaher.zain.app.ma.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("jss.aghanimaher.zain.app.ma.SetRingtoneService.RINGTONE_SET");
			filter.addAction("jss.aghanimaher.zain.app.ma.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, filter);
		}

		updateSeekBar();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on both OK and cancel stops onPrepareDialog
								// and onSaveInstanceState from treating the dialog as still open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				return builder.create();

			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;

			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio224213_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistManagerStatus status = Audio224213_PlaylistManager.loadStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				long maxAgeInMilliseconds = DateUtils.DAY_IN_MILLIS;
				startPlaylistLoad(maxAgeInMilliseconds);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ad = findViewById(R.id.contentAdLayout);
		AdHelper.show(this, ad);
	}

	/**
	 * Hands the manager a playlist with this key and the current modes but no tracks, along with
	 * the resource ids of the four track arrays, and asks it to save once it has rebuilt the
	 * tracks. The PLAYLIST_EXPANDED broadcast installs the result and stops the animation started
	 * here.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio224213_PlaylistManager.class);

		Playlist.Builder plBuilder = new Playlist.Builder(this);
		plBuilder.key = "Audio224213/playlist_702385_408968_224213";
		plBuilder.autoPolicy = Playlist.AutoPolicy.AUTOMATIC;
		plBuilder.initialShuffle = getShuffleMode();
		plBuilder.initialRepeat = getRepeatMode();
		plBuilder.className = getClass().getName();
		Audio224213_PlaylistManager.setCurrentPlaylist(plBuilder.build());

		i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio224213_track_files);
		i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio224213_track_titles);
		i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio224213_track_descriptions);
		i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio224213_track_types);
		i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
		i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);
		startRefreshAnimation();
	}

	/**
	 * The manager reports PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers the second
	 * with expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeInMilliseconds) {
		Intent i = new Intent("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.action.LOAD", null, this, Audio224213_PlaylistManager.class);
		i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
		i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(i);
	}

	/**
	 * The playlist is handed to the manager through its static setter before the service starts,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent i = new Intent("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.action.SAVE", null, this, Audio224213_PlaylistManager.class);
		i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
		Audio224213_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by saveListIndex. A pending auto-play starts track 0 only when the service is
	 * idle, or paused on a different playlist, so it does not override playback of this one.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist);
			trackList.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleTrack = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleTrack);
			}
		}

		if (pendingAutoPlay && playlist != null && audioService != null) {
			boolean isTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isIdle() || (audioService.isPaused() && !isTheSamePlaylist)) {
				playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Reads "REPEAT_MODE" from the shared preferences that setRepeatMode writes, defaulting to OFF
	 * when absent; Enum.valueOf throws for a name that is not a RepeatMode. The playlist and
	 * service fallbacks apply only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("jss.aghanimaher.zain.app.ma.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same pattern for shuffle: "PLAYLIST_MODE" holds a ShuffleMode name written by
	 * setShuffleMode, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("jss.aghanimaher.zain.app.ma.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void saveListIndex() {
		if (layoutManager == null) {
			return;
		}
		// Stores the first completely visible row; NO_POSITION (no row fully visible) becomes 0.
		int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleTrack == RecyclerView.NO_POSITION) {
			firstVisibleTrack = 0;
		}

		// commit writes synchronously, so the values are stored before the activity may be
		// stopped.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleTrack);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the service holds a playlist with the same identity per isSameAs, whether or not
	 * audio is actually playing; the receivers, seek bar and buttons use it to ignore playback of
	 * another screen's playlist.
	 */
	private boolean isServicePlayingPlaylist() {
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	/**
	 * Removing the pending tick and forcing the label visible keeps a stop during the invisible
	 * phase from leaving the time hidden; nothing happens before the label has been found.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.blinking = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts the first tick after the blinker's interval; the blinking flag prevents a second,
	 * overlapping post while already blinking.
	 */
	private void startBlinking() {
		if (blinker != null) {
			if (!blinker.blinking) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.blinking = true;
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// Resets the text along with the bar so the two cannot disagree after a stop.
		setCurrentTime("0:00");
	}

	/**
	 * True only with a bound cache service, a non-empty URL and an existing file at the path the
	 * service maps that URL to.
	 */
	private boolean cachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so playback from another
	 * playlist leaves this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean servicePlayingThisPlaylist = isServicePlayingPlaylist();
			if (!servicePlayingThisPlaylist) {
				return;
			}

			if ("jss.aghanimaher.zain.app.ma.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.STATE");
				intent.getIntExtra("jss.aghanimaher.zain.app.ma.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of an AudioService.PlayerState constant.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Stopped:
						resetSeekBar();
						updatePlayPause(false);
						stopBlinking();

						// Clears the title on stop unless it already shows the no-track message,
						// so that message is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing shows the service's title and the pause button, and zeroes the
					// progress before the new track's position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPause(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPause(true);
						stopBlinking();
						break;

					// Paused shows the play button and starts the time label blinking; Playing and
					// Preparing stop the blink.
					case Paused:
						updatePlayPause(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every row is redrawn so per-track state indicators follow the new player state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("jss.aghanimaher.zain.app.ma.broadcast.POSITION_CHANGED".equals(action)) {
				// The position uses the same units as getDuration, which updateSeekBar set as the
				// bar's maximum; it only updates once the bar has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("jss.aghanimaher.zain.app.ma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("jss.aghanimaher.zain.app.ma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track message; non-empty text is blanked
				// while the service is stopped and the title is not already the no-track message,
				// so a stopped player keeps a blank title.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("jss.aghanimaher.zain.app.ma.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("jss.aghanimaher.zain.app.ma.broadcast.ERROR".equals(action)) {
				// An error message takes the title's place and is kept in statusText like any
				// title.
				String errorMessage = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("jss.aghanimaher.zain.app.ma.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("jss.aghanimaher.zain.app.ma.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Installs playlists delivered by the manager, starts an expansion when no saved playlist
	 * could be loaded, and stops the refresh animation when an expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured against the playlist held before the swap below; a service with no
				// playlist also counts, so it receives the newly loaded one.
				boolean servicePlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio224213_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// The loaded playlist takes the stored preference modes, not those saved in
					// the file, then is matched to the service's current track before the list is
					// redrawn.
					Audio224213.this.playlist = playlist;
					Audio224213.this.playlist.repeatMode = repeatMode;
					Audio224213.this.playlist.shuffleMode = shuffleMode;
					syncWithService(Audio224213.this.playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded playlist back through the manager with the modes just
					// applied.
					savePlaylist();
					if (servicePlayingThisPlaylist) {
						audioService.setPlaylist(Audio224213.this.playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Restarts the blink for a service that is paused on this playlist, because
					// the list and seek bar were just rebuilt.
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: rebuild it from resources.
				expandPlaylist();
			} else if ("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as a load, but without saving here, since expandPlaylist asked
				// the manager to save after expanding, and without a seek bar update.
				boolean servicePlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio224213_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio224213.this.playlist = playlist;
					Audio224213.this.playlist.repeatMode = repeatMode;
					Audio224213.this.playlist.shuffleMode = shuffleMode;
					syncWithService(Audio224213.this.playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (servicePlayingThisPlaylist) {
						audioService.setPlaylist(Audio224213.this.playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when the manager returns no playlist, so the animation never stays on
				// after an expansion ends.
				stopRefreshAnimation();
			} else if ("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistManagerStatus; only an expansion error stops
				// the animation, because the refresh animation is tied to expansions.
				String playlistStatus = intent.getStringExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * When the menu item does not exist yet, the request is remembered in progressPending and
	 * onCreateOptionsMenu starts it; otherwise the item's action view is expanded.
	 */
	private void startRefreshAnimation() {
		progressPending = refreshItem == null;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Clears progressPending in both cases, so a later menu creation does not restart the
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * From API 23 on, writing system settings such as the ringtone needs an explicit grant checked
	 * with Settings.System.canWrite; earlier versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Devices reporting PHONE_TYPE_NONE, such as those without a telephony radio, cannot take a
	 * ringtone; a missing TelephonyManager is treated as available.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager == null) {
			return true;
		}
		int phoneType = manager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private static final int CONTEXT_MENU_CURRENT_INFO = 6;

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_CURRENT_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtoneMenu && isPhoneAvailable()) {
			menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationMenu) {
			menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenu) {
			menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareMenu) {
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i = null;

		// The item id carries the track position (see onCreateTrackMenu) and the group id the
		// action; NO_POSITION means no position.
		int index = item.getItemId();
		if (index == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		AudioItem selectedItem;
		switch (item.getGroupId()) {
			case CONTEXT_MENU_RINGTONE:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						// Request codes 1, 2, 3 (ringtone, notification, alarm) become the
						// RingtoneManager types in setRingtoneWithPermission and
						// onRequestPermissionsResult. getTypeName accepts only those three types.
						setRingtoneWithPermission(1, index);
					} else {
						// Opens a dialog that leads to the system write-settings screen;
						// onActivityResult resumes the request with the stored code and position.
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case CONTEXT_MENU_NOTIFICATION:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case CONTEXT_MENU_ALARM:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			// Shares the track's now-playing text, or a "listening to" line with this screen's
			// name when that text is empty; a missing playlist or item shows an error toast
			// instead.
			case CONTEXT_MENU_SHARE:
				if (showShareMenu) {
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String text = getNowPlayingText(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
							}

							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
				break;

			// Storing the item and showing dialog 3 is enough: onPrepareDialog case 3 starts the
			// fetch that matches the item's type.
			case CONTEXT_MENU_CURRENT_INFO:
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.source.isLive();
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;

			// Queues the track in the cache without autoplay, directly through the bound cache
			// service or through a DOWNLOAD intent when it is not bound; live streams and
			// non-downloadable items are skipped.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.url, false, false);
						} else {
							i = new Intent("jss.aghanimaher.zain.app.ma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI", selectedItem.url);
							i.putExtra("jss.aghanimaher.zain.app.ma.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;

			// Same as download, but with autoplay set in the call or in the AUTOPLAY extra.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.url, false, true);
						} else {
							i = new Intent("jss.aghanimaher.zain.app.ma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI", selectedItem.url);
							i.putExtra("jss.aghanimaher.zain.app.ma.extra.AUTOPLAY", true);
							startService(i);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Deletes the cached copy, through the bound service or a DELETE intent.
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.delete(selectedItem.url);
						} else {
							i = new Intent("jss.aghanimaher.zain.app.ma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI", selectedItem.url);
							startService(i);
						}
					}
				}
				break;

			// The status test reduces to DOWNLOADING, so only an active download receives the
			// CANCEL intent, sent to FileDownloader through the cache service's context.
			case CONTEXT_MENU_CANCEL:
				if (playlist != null && cacheService != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						String url = selectedItem.url;
						if (cacheService.cache != null && url != null && url.length() > 0) {
							Status status = cacheService.cache.getStatus(url);
							if (status != Status.QUEUED && status == Status.DOWNLOADING) {
								Intent cancel = new Intent("jss.aghanimaher.zain.app.ma.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								cancel.putExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI", url);
								cacheService.startService(cancel);
							}
						}
					}
				}
				break;
			// Play and stream share playTrack, which picks the service's play action.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_STREAM:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Acts only when the service holds this playlist and the position can play; the intent
			// carries no track index, so it pauses whatever the service is playing.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null) {
					boolean servicePlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (servicePlayingThisPlaylist && playlist.canPlay(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					boolean servicePlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (servicePlayingThisPlaylist && playlist.canPlay(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			// With the service on this playlist, seeks to 0 and zeroes the cached size; otherwise
			// only zeroes the cached size when a cache service is bound. Rows are redrawn only if
			// one of these happened.
			case CONTEXT_MENU_RESET:
				boolean streamReset = false;
				if (audioService != null && playlist != null) {
					boolean servicePlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (servicePlayingThisPlaylist && playlist.canPlay(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						streamReset = true;

						if (cacheService != null) {
							String url = playlist.urlAt(index);
							cacheService.setSize(url, 0);
						}
					} else if (cacheService != null) {
						String url = playlist.urlAt(index);
						cacheService.setSize(url, 0);
						streamReset = true;
					}
					if (streamReset) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Group ids handled by onContextItemSelected alongside those declared above.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_STREAM = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Always moves the playlist's current index. Playback starts only when the adapter has an item
	 * at that position and the service reference exists; the service then gets this playlist and a
	 * play intent with the track index. Clearing titleView makes the next updateSeekBar take the
	 * title from the service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
		if (adapter != null) {
			item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("jss.aghanimaher.zain.app.ma.extra.TRACK_INDEX", position);
			startService(i);
			titleView = null;

			// With the connection lost but the old reference kept, the play intent is also used to
			// bind again; when already bound the seek bar is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is unwrapped to the service instance through LocalBinder's
			// serviceReference.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			if (audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			// A service without tracks takes this playlist. If it already holds the same playlist,
			// the activity adopts the service's instance so both share one current index and mode
			// state. A different, non-empty playlist is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					boolean isTheSamePlaylist = playlist.isSameAs(currentPlaylist);
					if (isTheSamePlaylist) {
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// If the service has no cache file yet, the requested file is loaded. If it holds a
			// different one, the requested name goes into pendingLoadFileName and the current file
			// is saved; with the same file, any pending name is cleared.
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			String fileName = CACHED_DATA_FILENAME;
			if (fileName.length() > 0) {
				if (cacheService.cacheFileName == null || cacheService.cacheFileName.length() == 0) {
					cacheService.loadCache(fileName);
				} else if (!fileName.equals(cacheService.cacheFileName)) {
					cacheService.pendingLoadFileName = fileName;
					cacheService.saveCache(cacheService.cacheFileName);
				} else {
					cacheService.pendingLoadFileName = "";
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// cacheStore is cleared with the flag; cacheService keeps its reference.
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Milliseconds between progress updates while playing, as postDelayed expects.
	 */
	private static final int TICK_INTERVAL = 1000;

	/**
	 * Re-finds the bar every call, since onStop drops it. The bar is enabled only when the service
	 * holds this playlist; with a track loaded, its maximum is the duration, a position or
	 * duration of -1 shows "0:00", and progressRunnable is scheduled only while playing.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServicePlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A null titleView, after onStop or playTrack, means the title must be taken
					// from the service again.
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String time;

					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					} else {
						time = "0:00";
					}
					setTotalTime(time);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, TICK_INTERVAL);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out the programmatic setProgress calls made by
						// broadcasts and progressRunnable, which would otherwise seek the player
						// to its own position.
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPause(audioService.isPlaying());
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void updatePlayPause(boolean playing) {
		// The pause button shows only while playing and the service holds this playlist; exactly
		// one of the two buttons is visible when both exist.
		boolean showPause = playing && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reschedules itself every TICK_INTERVAL while the service plays, and stops once playback
	 * stops or onStop drops the seek bar reference.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				String time;

				if (position != -1) {
					seekBar.setProgress(position);
					time = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					time = "0:00";
				}
				setCurrentTime(time);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, TICK_INTERVAL);
				}
			}
		}
	};

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Play starts the service at the playlist's current index (0 without a playlist). Prev and
	 * next go to the service when it holds this playlist; otherwise they only move the playlist's
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("jss.aghanimaher.zain.app.ma.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("jss.aghanimaher.zain.app.ma.extra.PLAYER_TYPE", 0);
					startService(i);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getShuffleMode();
				// The toast names the new state: a SEQUENTIAL mode is being switched on, so the
				// "shuffle is on" text is chosen.
				String text = mode == ShuffleMode.SEQUENTIAL ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
				mode = mode == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, text);
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast describing the
				// new mode.
				RepeatMode mode = getRepeatMode();
				String text;
				switch (mode) {
					case OFF:
						mode = RepeatMode.ONE_TRACK;
						text = getString(R.string.repeating_current_song);
						setRepeatMode(mode, text);
						break;
					case ONE_TRACK:
						mode = RepeatMode.ALL_TRACKS;
						text = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, text);
						break;
					case ALL_TRACKS:
						mode = RepeatMode.OFF;
						text = getString(R.string.repeat_is_off);
						setRepeatMode(mode, text);
						break;
					default:
						break;
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the title for the bundle and for the receiver's no-track comparisons.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Makes the track at trackLocation the playlist's current track, so that Play starts it.
	 */
	void selectTrackAtLocation() {
		// An unset location (-1) or one outside the playlist leaves the current index unchanged.
		if (playlist != null && playlist.isValidIndex(trackLocation)) {
			playlist.setCurrentIndex(trackLocation);
		}
	}

	/**
	 * Null counts as not new; any other value differing from lastBadHtml is new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Matches a newly installed playlist to the service before handing it over. Both callers first
	 * store the same object in this.playlist, so the field-by-field check compares the service's
	 * playlist with the new one. If they differ and isSameAs rejects the pair, the method returns
	 * without touching the service; if they differ but isSameAs accepts it, the new playlist's
	 * current index is aligned with the track the service is playing.
	 */
	private void syncWithService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.warmUp();
				Playlist current = this.playlist;
				// A null field fails instanceof, so it never counts as equal.
				boolean servicePlaylistIsEqual = current == servicePlaylist || (current instanceof Playlist) && (
						ObjectUtils.equal(servicePlaylist.autoPolicy, current.autoPolicy)
								&& ObjectUtils.equal(servicePlaylist.initialShuffle, current.initialShuffle)
								&& ObjectUtils.equal(servicePlaylist.initialRepeat, current.initialRepeat)
								&& ObjectUtils.equal(servicePlaylist.folder, current.folder)
								&& ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								&& ObjectUtils.equal(servicePlaylist.resumeOnPlay, current.resumeOnPlay)
								&& ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								&& ObjectUtils.equal(servicePlaylist.lastPlayedIndex, current.lastPlayedIndex)
								&& ObjectUtils.equal(servicePlaylist.items, current.items)
								&& ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
				);
				if (!servicePlaylistIsEqual) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// The service's current index is kept only if its item is the one actually
					// playing; otherwise the playing item is searched for, first by equals, then
					// by URL ignoring case. Example: index 3 holds A while B plays; B found at 5
					// makes 5 the current index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						index = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Look for the playing item first, then for its URL
							if (playlist.items != null) {
								int size = playlist.items.size();
								for (int n = 0; n < size; n++) {
									if (currentItem.equals(playlist.items.get(n))) {
										index = n;
										break;
									}
								}
							}
							if (index == -1) {
								String url = currentItem.url;
								if (playlist.items != null && url != null) {
									int size = playlist.items.size();
									for (int n = 0; n < size; n++) {
										if (url.equalsIgnoreCase(playlist.items.get(n).url)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copies the service's state so rows show the right playing or paused state; runs
				// whether or not the playlists were equal.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * With title T, artist A, album B and year Y this gives "T (A, B, Y)"; only a year gives "T
	 * (Y)", album and year "T (B, Y)", title alone "T". A URL is appended after a space, an
	 * untitled item uses its URL alone, and the result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details += year;
						}
					} else {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				text = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Needs mounted external storage, a valid position and a non-live item; SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type, and each refusal is
	 * reported in a long toast.
	 */
	private void setRingtone(int position, int type) {
		String message;
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					boolean isLiveStream = item.source.isLive();
					if (isLiveStream) {
						message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// Only setting a ringtone (TYPE_RINGTONE) needs telephony; notification and alarm
						// sounds don't.
						boolean phoneAvailableOrNotSettingRingtone = isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE;
						if (phoneAvailableOrNotSettingRingtone) {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("jss.aghanimaher.zain.app.ma.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("jss.aghanimaher.zain.app.ma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("jss.aghanimaher.zain.app.ma.SetRingtoneService.RINGTONE_TYPE", type);

							startService(i);
						} else {
							message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Valid types are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
	 * value throws IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int stringID;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringID = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringID = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringID);
	}

	/**
	 * Stores the request first, so the rationale dialog and onRequestPermissionsResult can read
	 * it. Request codes 1 to 3 double as the storage-permission request codes. With the permission
	 * already held, the code maps to a RingtoneManager type and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequest = requestCode;
		pendingPosition = position;
		boolean haveStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		if (!haveStoragePermission) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRationale) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingRequest rather than requestCode; a cancel in the
								// meantime would have reset it to -1.
								ActivityCompat.requestPermissions(Audio224213.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequest = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingPosition = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequest = -1;
			pendingPosition = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean granted;
		switch (requestCode) {
			case 1:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequest = -1;
		pendingPosition = -1;
	}

	/**
	 * OK opens the system's write-settings screen for this package with request code 50; the
	 * pending values stay set until onActivityResult decides.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequest = requestCode;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:jss.aghanimaher.zain.app.ma"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequest = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingPosition = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * OK and Cancel both reach clickListener, which tells them apart by button id; dismissing with
	 * Back or outside the dialog reaches cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener);
		// Cancel button shares the click listener
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Without metadata (null, or the same object as StreamMetadata.empty()) only the title is
	 * shown. Otherwise a non-empty description is appended after a blank line, and the status
	 * block lists online state, current and unique listeners, peak, maximum and bitrate, each on
	 * its own line. Artist, album and year are cleared so their rows hide.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String status;
		if (metadata == null || metadata == StreamMetadata.empty()) {
			trackInfoTitle = item.title;
			status = "";
		} else {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = metadata.getDescription().length() > 0 ? (item.title + newLine + newLine + metadata.getDescription()) : item.title;

			String online = getString(
					metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
			);
			String current = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
			status = online + newLine + current + newLine + peak + newLine + max + newLine + bitrate;
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and item first, so a later rotation does not restart the finished fetch. The
	 * dialog work is posted to the handler created with the activity on the main thread, so this
	 * can be called from a task callback; there, the progress dialog is replaced by the filled
	 * info dialog with scrolling reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon tinted with the secondary colour; SHUFFLE keeps the
	 * current drawable and tints it with the primary colour.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the plain icon, both ending with the primary tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reshuffles the activity's playlist for SHUFFLE, then gives the service's playlist the same
	 * order when it is empty or the sizes match, so both follow one sequence; otherwise the
	 * service reshuffles on its own. Example: 10 ordered entries against 10 service items are
	 * copied, against 12 the service reshuffles.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean preserveOrder = false;
				if (playlist != null && playlist.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					preserveOrder = true;
				}
				if (!preserveOrder) {
					servicePlaylist.reshuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("jss.aghanimaher.zain.app.ma.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the service, the activity's playlist, the indicator and the stored preference, so
	 * the next getRepeatMode returns the new mode.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("jss.aghanimaher.zain.app.ma.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title;
						// An empty title falls back to the no-title string.
						title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					View header = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posted so the scroll runs after the new text is laid out; before
								// layout, scrollTo would have no content to scroll.
								scroller.post(new Runnable() {
									@Override
									public final void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				// Runs whenever showDialog(3) displays the progress dialog; a null item posts the
				// error task instead of fetching.
				AudioItem item = trackInfoItem;
				if (item != null) {
					boolean isLiveStream = item.source.isLive();
					if (isLiveStream) {
						// A live stream whose URL matches lastBadHtml skips the metadata request
						// and shows empty metadata at once.
						if (isNewHtml(item.url)) {
							PlaybackEventListener listener = new PlaybackEventListener(this, item);
							MetadataTask metadataTask = new MetadataTask(listener);
							infoTask = metadataTask;
							metadataTask.execute(item.url);
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						TrackInfoListener listener = new TrackInfoListener(this, item);
						if (item.isLocalAsset()) {
							FileInfoTask fileInfoTask = new FileInfoTask(listener);
							infoTask = fileInfoTask;
							try {
								String trackFile = item.url;
								String folder = playlist.folder;
								// Example: folder "audio" and file "a.mp3" open the asset
								// "audio/a.mp3"; a null or empty folder opens "a.mp3".
								String basePath = folder != null && !"".equals(folder) ? folder + "/" : "";
								String path = basePath + trackFile;
								AssetFileDescriptor fd = getAssets().openFd(path);
								fileInfoTask.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new TrackSetupTask(this, item));
								}
							}
						} else {
							CacheInfoTask cacheInfoTask = new CacheInfoTask(listener);
							infoTask = cacheInfoTask;
							cacheInfoTask.execute(item.url);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.refresh) {
			saveListIndex();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.goto_current_track) {
			String message = getString(R.string.no_current_track);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			handled = true;
		} else if ((id == R.id.shuffle_mode_off) || (id == R.id.shuffle_mode_on)) {
			if (id == R.id.shuffle_mode_on) {
				shuffleMode = ShuffleMode.SHUFFLE;
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
			setShuffleMode(shuffleMode, null);
			handled = false;
		} else if ((id == R.id.repeat_mode_off) || (id == R.id.repeat_mode_single) || (id == R.id.repeat_mode_all)) {
			if (playlist != null) {
				if (id == R.id.repeat_mode_single) {
					repeatMode = RepeatMode.ONE_TRACK;
				} else if (id == R.id.repeat_mode_all) {
					repeatMode = RepeatMode.ALL_TRACKS;
				} else {
					repeatMode = RepeatMode.OFF;
				}
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
		} else if (id == R.id.share) {
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getTrackTitle();

				if (nowPlaying != null && nowPlaying.length() > 0) {
					// A title equal to the no-track message is not shared as a track name; the URL
					// may still be added.
					boolean noTrack = nowPlaying.equals(getString(R.string.no_track));
					if (!noTrack) {
						text = getString(R.string.listening_to, nowPlaying);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getNowPlayingText(playlist.getItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
			}
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(i);
			handled = true;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;

	}

	/**
	 * Reconciles cache entries with storage, network policy and the player, off the main thread.
	 * The activity field must be set before execute, since doInBackground dereferences it. It
	 * returns whether any entry changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio224213 activity;
		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// Read-only storage still counts as mounted here, since cached files only need to
				// exist.
				boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is compared
					// instead, and isSamePlaylist being false already keeps every entry from being
					// treated as current.
					AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.url;
							// URLs are normalised and compared ignoring case, so small spelling
							// differences between the playlist and the player's item still match.
							boolean atCurrentIndex = currentItem != null && audioItem.url != null && currentItem.url != null && AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// An entry marked downloaded is reset when storage is unavailable
								// or its file is missing.
								if (cacheItem.downloaded && !(mounted && activity.cachedFileExists(url))) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.Status cacheStatus = cacheItem.status;
								boolean queued = cacheStatus == CacheItem.Status.QUEUED;
								// Queued entries start downloading only when NetworkPolicy allows
								// it and the item is downloadable and not live.
								if (queued) {
									if (downloadAllowed) {
										boolean needsToDownload = audioItem.isDownloadable() && !audioItem.source.isLive();
										if (needsToDownload) {
											activity.cacheService.download(audioItem.url, false, false);
										}
									}
								} else {
									boolean streaming = cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING;
									// An entry left in PLAYING or STREAMING becomes STOPPED unless
									// it is the track the service is playing on this playlist.
									if (streaming && (!isSamePlaylist || !atCurrentIndex)) {
										activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other state leaves the entry
							// as it is.
							if (isSamePlaylist && atCurrentIndex) {
								boolean statusChanged = true;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
								} else {
									statusChanged = false;
								}
								if (statusChanged) {
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded-flag check runs.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.url;
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
									&& !(mounted && activity.cachedFileExists(url))) {
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled run never redraws, even if it changed entries before stopping.
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}

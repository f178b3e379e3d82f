/*
 * Reads the player type from the default shared preferences under "player_type", with STREAM when
 * nothing is stored.
 */
package jss.aghanimaher.zain.app.ma;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		// A stored name that is not a constant makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}

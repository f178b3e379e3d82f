/*
 * Maps a screen index to its name from the activity_000_names string array, giving an empty string
 * when the index falls outside the array.
 */
package jss.aghanimaher.zain.app.ma;

import android.content.Context;

final class ActivityNames {
	private ActivityNames() {
	}

	/** The name of the screen at index in activity_000_classes; "" for an index outside it. */
	static String getName(Context context, int index) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_names);
		return index >= 0 && index < names.length ? names[index] : "";
	}
}

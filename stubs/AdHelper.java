// Stand-in for the ad service: the app shows no ads here; the calls are kept so the screen runs.
package jss.aghanimaher.zain.app.ma;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
	private AdHelper() {
	}

	/** Would load an ad into the layout; shows none. */
	static void show(Activity activity, LinearLayout layout) {
	}

	static void onRestart() {
	}
}

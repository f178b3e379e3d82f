/*
 * Gives the app's screens a shared start-up sequence. onCreate calls the subclass's setContentView
 * first. Then, only when isToolbarEnabled returns true and the layout has a view with id toolbar,
 * it makes that view the support action bar and shows the up arrow as isParentReachable says. The
 * other methods are defaults that a screen overrides; with none overridden, no toolbar is set up
 * and no up arrow appears. ParentChecker is a separate helper that checks a screen's parent class
 * names against the activities the package declares.
 */
package jss.aghanimaher.zain.app.ma;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's layout and puts its Toolbar in place as the
 * action bar. The other methods are hooks that a screen may override.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar lookup below, or findViewById finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			// Without an action bar, the title goes to the window instead.
			setTitle(resId);
		}
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * Tells whether a parent screen named in the activity's parent class list, other than the
	 * activity itself, is a screen of this app.
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				// Names are taken as relative to the package, e.g. "Main" in package p becomes
				// p.Main. The activity's own class is skipped, so a screen never counts as its own
				// parent.
				String className = activity.getPackageName() + "." + name;
				if (!className.equals(activity.getClass().getName())) {
					try {
						// Throws NameNotFoundException when the manifest declares no such
						// activity; the first declared one ends the search with true.
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
						return true;
					} catch (PackageManager.NameNotFoundException e) {
						// not a screen of this app
					}
				}
			}
			return false;
		}
	}
}

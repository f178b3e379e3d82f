/*
 * Static helpers that read colours from Android themes. getColor is the one place that queries a
 * theme for a single attribute and recycles the TypedArray. The other methods choose the theme,
 * the attribute and the fallback colour. obtainTheme builds a copy of the context's theme with a
 * style laid over it, and that copy can be passed to the colour getters.
 */
package jss.aghanimaher.zain.app.ma;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from themes. */
final class ThemeAttrs {
	private ThemeAttrs() {
	}

	/** The resource id that a theme attribute of the context points at; 0 when none. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final resource. An attribute the
		// theme lacks gives 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Resources.Theme obtainTheme(Context context, int themeId) {
		Resources.Theme theme = context.getResources().newTheme();
		// The copy starts from the context's theme before the style is applied. With force true,
		// the style's values override the ones already there.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeId, true);
		return theme;
	}

	static int getTextColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, 0xff000000);
	}

	static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
		return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
	}

	static int resolveColor(Context context, int attr) {
		// The fallback of 0 is a fully transparent colour.
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, defaultColor);
		} finally {
			// Recycling in finally returns the array even when getColor throws.
			a.recycle();
		}
	}
}

/*
 * Prints the launched screen's state to standard output and renders its whole window into a PNG.
 * The printout gives the title, each laid-out row with "(current)" for an activated one, the
 * now-playing text, which transport controls are visible, and the seek bar's state and times.
 * NATIVE graphics mode makes root.draw paint real pixels, and the qualifiers fix the screen size
 * and density the picture is taken at.
 */
package jss.aghanimaher.zain.app.ma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app's screen under Robolectric, as the launcher would, prints what it
 * shows and writes a picture of it to target/screen.png. Run with
 * mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Host host = Host.launch();
		Audio224213 screen = host.activity;
		System.out.println("Title: " + screen.getSupportActionBar().getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// getChildCount covers only the rows that are laid out, not the whole adapter.
		for (int n = 0; n < list.getChildCount(); n++) {
			View row = list.getChildAt(n);
			System.out.println("Row " + n + ": " + text(row, R.id.track_row_title) + " - " + text(row, R.id.track_row_description)
					+ (row.isActivated() ? "  (current)" : ""));
		}
		System.out.println("Now playing: '" + text(screen.getWindow().getDecorView(), R.id.track_title) + "'");
		for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
			View button = screen.findViewById(id);
			System.out.println(screen.getResources().getResourceEntryName(id) + ": " + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		}
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		System.out.println("Seek bar: " + (seekBar.isEnabled() ? "enabled" : "disabled") + ", "
				+ text(screen.getWindow().getDecorView(), R.id.time_current) + " / " + text(screen.getWindow().getDecorView(), R.id.time_total));
		View root = screen.getWindow().getDecorView();
		// The decor view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path resolves against the working directory; the target folder must already
		// exist, or FileOutputStream throws.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	private static String text(View parent, int id) {
		// String.valueOf turns a null text into "null" instead of throwing.
		return String.valueOf(((TextView) parent.findViewById(id)).getText());
	}
}

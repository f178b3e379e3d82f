/*
 * Robolectric tests of the main screen. They cover its first layout and colours, the toast from
 * go-to-current-track when nothing is playing, and AspectRatioImageView's measuring rules built
 * from attribute sets. They also check that the player service binding is released when the screen
 * stops before the service connects. Host.launch() gives a screen already showing the packaged
 * three-track list.
 */
package jss.aghanimaher.zain.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	@Test
	public void opensWithTitleTracksAndControls() {
		Audio224213 screen = Host.launch().activity;
		assertEquals("Audio", screen.getSupportActionBar().getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Tone B", ((TextView) list.getChildAt(1).findViewById(R.id.track_row_title)).getText().toString());
		assertEquals("660 Hz", ((TextView) list.getChildAt(1).findViewById(R.id.track_row_description)).getText().toString());
		// Nothing is playing yet, so play is shown, pause is gone and the seek bar is disabled.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(false, screen.findViewById(R.id.seekbar).isEnabled());
		// The dark toolbar theme gives white text; the indicators take the secondary colour.
		assertEquals(0xffffffff, ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());
		// The filters themselves are compared: play and the shuffle indicator must be tinted
		// differently.
		assertNotEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(),
				((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void goToCurrentTrackToasts() {
		Audio224213 screen = Host.launch().activity;
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// With no current track, this menu action only shows a toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aspectRatioImageViewMeasuresFromItsAttributes() {
		Audio224213 screen = Host.launch().activity;
		// Width drives height: 300 wide and a 200x100 image give 150.
		AspectRatioImageView view = image(screen, "heightFromWidth", null, 200, 100);
		// AT_MOST 1000 leaves the height free, so it follows the width: 300 × 100 / 200 = 150.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(150, view.getMeasuredHeight());
		// Both: the image fits inside 300x200 at the smaller scale.
		view = image(screen, "heightFromWidth|widthFromHeight", null, 100, 50);
		// Fitting 100x50 into 300x200: the width scale is 3 and the height scale is 4, and the
		// smaller one, 3, gives 300x150.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
		// A reference ancestor 400 wide with a width ratio of 0.5 caps the width at 200.
		view = image(screen, "heightFromWidth", "0.5", 200, 100);
		FrameLayout ancestor = new FrameLayout(screen);
		// The ancestor carries the id that referenceView names (@id/recycler), so the walk up from
		// the view stops here.
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		ancestor.addView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		// The width is capped at 400 × 0.5 = 200, so the height is 200 × 100 / 200 = 100.
		assertEquals(100, view.getMeasuredHeight());
		// No ancestor has the id: the walk ends at the window and leaves the width as it is.
		view = image(screen, "heightFromWidth", "0.5", 200, 100);
		((ViewGroup) screen.findViewById(android.R.id.content)).addView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		// The width stays 300, giving 150 as in the first case.
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void stoppingBeforeThePlayerServiceConnectsUnbindsIt() {
		new Host();
		// The activity stops and is destroyed before the main looper runs, so a connection
		// callback for the bind cannot have arrived yet.
		Robolectric.buildActivity(Audio224213.class).create().start().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// After the queued work runs, no bound connection may remain.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	private static AspectRatioImageView image(Audio224213 screen, String mode, String widthRatio, int width, int height) {
		// A real AttributeSet makes the constructor read mode, widthRatio and referenceView as it
		// would from XML; widthRatio is always added together with referenceView.
		org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode);
		if (widthRatio != null) {
			builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@id/recycler");
		}
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(screen, attrs);
		// setSize gives the drawable the intrinsic size the view measures from.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(width, height);
		view.setImageDrawable(drawable);
		return view;
	}
}

package jss.aghanimaher.zain.app.ma;

import android.widget.Toast;

/**
 * Failure path for fetching track info. It closes dialog 3, drops any queued
 * progressDialogTask, and leaves the track fields and showingTrackInfo untouched.
 */
final class TrackInfoErrorTask implements Runnable
{
	final Audio224213 audio;
	
	TrackInfoErrorTask(Audio224213 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		audio.handler.removeCallbacks(audio.progressDialogTask);
		
		Toast.makeText(
				audio, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
			).show();
	}
}

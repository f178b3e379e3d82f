/*
 * Opens dialog 2 for an item without fetched details. It closes progress dialog 3 and removes the
 * queued progress task, sets only the title and location, clears the other track fields and
 * selects the track.
 */
package jss.aghanimaher.zain.app.ma;

final class TrackSetupTask implements Runnable
{
	final Audio224213 audio;
	final AudioItem item;
	
	TrackSetupTask(Audio224213 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		audio.handler.removeCallbacks(audio.progressDialogTask);
		
		audio.showPerTrackIconsTask.run();
		
		audio.trackInfoTitle  = item.title;
		audio.trackInfoArtist  = "";
		audio.trackInfoAlbum   = "";
		audio.trackInfoDescription = "";
		audio.trackInfoShoutcast   = "";
		audio.trackLocation  = item.location;
		
		audio.selectTrackAtLocation();
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}

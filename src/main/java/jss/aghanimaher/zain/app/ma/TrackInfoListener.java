/*
 * Fills the activity's track-info fields from a fetched TrackInfo, using empty strings when info
 * is null. It then selects the track, shows the per-track icons and opens dialog 2.
 */
package jss.aghanimaher.zain.app.ma;

final class TrackInfoListener implements TrackInfoHandler
{
	final Audio224213 		audio;
	final AudioItem 	item;
	
	TrackInfoListener(Audio224213 audio, AudioItem item)
	{
		this.audio 		= audio;
		this.item  	= item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Closes dialog 3 and drops any queued progressDialogTask so it does not run after the
		// result.
		audio.removeDialog(3);
		
		audio.handler.removeCallbacks(audio.progressDialogTask);
		
		// Title and location always come from the item, while artist, album and description come
		// from info.
		audio.trackInfoTitle  = item.title;
		
		if(info != null)
		{
			audio.trackInfoArtist  = info.artist;
			audio.trackInfoAlbum   = info.album;
			audio.trackInfoDescription = info.description;
		}
		else
		{
			audio.trackInfoArtist  = "";
			audio.trackInfoAlbum   = "";
			audio.trackInfoDescription = "";
		}
		
		audio.trackInfoShoutcast   = "";
		audio.trackLocation  = item.location;
	
		audio.selectTrackAtLocation();
		
		audio.showingTrackInfo = true;
		
		audio.showPerTrackIconsTask.run();
		
		audio.showDialog(2);
	}
}

package jss.aghanimaher.zain.app.ma;

/**
 * Hands stream metadata for one item to the activity.
 */
final class PlaybackEventListener implements MetadataTask.Callback
{
	final Audio224213 		audio;
	final AudioItem item;
	
	PlaybackEventListener(Audio224213 audio, AudioItem i)
	{
		this.audio = audio;
		this.item = i;
	}
	
	@Override
	public final void onMetadata(final StreamMetadata metadata)
	{
		audio.showTrackInfo(
			this.item, 
			metadata
		);
	}
	
	@Override
	public final void onError(final String error,
							  final int    code)
	{
		// Only codes -3 and -1 record the error text; other codes leave lastBadHtml as it was.
		switch(code)
		{
			case -3 :
			case -1 :
			{
				audio.lastBadHtml = error; break;
			}
			default:
			{
				break;
			}
		}
	}
}

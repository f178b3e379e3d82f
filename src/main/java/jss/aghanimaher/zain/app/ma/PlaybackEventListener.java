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
		// Only ERROR_NOT_STATUS and ERROR_NO_ANSWER record the error text; other codes leave
		// lastBadHtml as it was.
		switch(code)
		{
			case MetadataTask.ERROR_NOT_STATUS :
			case MetadataTask.ERROR_NO_ANSWER :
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

/*
 * Callback through which a track's tags, or null on failure, are passed on.
 */
package jss.aghanimaher.zain.app.ma;

/**
 * Receives the tags read for a track, or null when they could not be read.
 */
interface TrackInfoHandler {
	void onTrackInfo(TrackInfo info);
}

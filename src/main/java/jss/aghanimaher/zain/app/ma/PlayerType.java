/*
 * Preferences pick one of these, with STREAM as the default.
 */
package jss.aghanimaher.zain.app.ma;

/** How the player gets a track: streamed from its URL or downloaded first. */
enum PlayerType {
	STREAM, DOWNLOAD
}

/*
 * Loading and expanding each have in-progress, result, error and cancelled states; saving has no
 * cancelled state.
 */
package jss.aghanimaher.zain.app.ma;

/** The playlist manager's status, kept in its preferences. */
enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}

/*
 * Download rule that rests only on NetworkChecker: any non-loopback interface that is up allows
 * downloads.
 */
package jss.aghanimaher.zain.app.ma;

final class NetworkPolicy {
	private NetworkPolicy() {
	}

	/** Downloads are allowed whenever a network is up. */
	static boolean isDownloadAllowed() {
		return NetworkChecker.isNetworkAvailable();
	}
}

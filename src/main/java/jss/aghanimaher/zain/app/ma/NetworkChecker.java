/*
 * Tests connectivity from the device's network interfaces alone.
 */
package jss.aghanimaher.zain.app.ma;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkChecker {
	private NetworkChecker() {
	}

	/** True when a network interface other than loopback is up. */
	static boolean isNetworkAvailable() {
		try {
			// getNetworkInterfaces can return null, which Collections.list rejects with
			// NullPointerException; that and a socket failure both count as no network.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException | NullPointerException e) {
			// no interfaces to list
		}
		return false;
	}
}

/*
 * Checks for a usable IPv6 route: any up, non-loopback interface holding an address that is
 * neither link-local nor site-local counts.
 */
package app.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtils {

	/** True when an interface that is up, and not the loopback, holds a global IPv6 address. */
	public static boolean isIpv6Available() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet6Address && !a.isLinkLocalAddress() && !a.isSiteLocalAddress())
						return true;
				}
			}
		} catch (Exception e) {
			// A failed interface query is logged and reported as no IPv6.
			FileLogger.log(e);
		}
		return false;
	}
}

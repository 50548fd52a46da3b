/*
 * Lists the host's MAC addresses by reading every network interface's hardware address and
 * formatting it as lower-case hex pairs joined by colons.
 */
package eu.jaldato.vprotect.engine.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

public final class ProtectedEntityUtil {
    private ProtectedEntityUtil() {
    }

    /**
     * MAC addresses of this host's network interfaces, as lower-case "aa:bb:cc:dd:ee:ff".
     */
    public static Set<String> getLocalMacAddresses() throws SocketException {
        Set<String> macAddresses = new HashSet<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = networkInterface.getHardwareAddress();
            // Null or empty means the interface has no hardware address, so it is skipped.
            if (mac != null && mac.length > 0) {
                // HexFormat writes lower case: bytes 0x0A, 0x1B give "0a:1b". The set keeps one
                // copy when interfaces share a MAC.
                macAddresses.add(HexFormat.ofDelimiter(":").formatHex(mac));
            }
        }
        return macAddresses;
    }
}

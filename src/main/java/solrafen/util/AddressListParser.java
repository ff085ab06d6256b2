/*
 * parse() refills two lists from the text: every entry adds its host, but only entries with a port
 * add to the port list, so the two lists can differ in length.
 */
package solrafen.util;

import java.util.ArrayList;

/**
 * Splits a list of addresses, such as "10.0.0.1:33001,[::1]:22", into hosts and ports. Entries are
 * separated by commas or white space; an IPv6 host stands in brackets. An entry without a port
 * adds a host only.
 */
public class AddressListParser {
    private final String text;

    private final ArrayList<String> hostArray = new ArrayList<String>();

    private final ArrayList<String> portArray = new ArrayList<String>();

    public AddressListParser(final String text) {
        this.text = text;
    }

    public void parse() {
        hostArray.clear();
        portArray.clear();
        for (final String entry : text.trim().split("[,\\s]+")) {
            if (entry.length() == 0) {
                continue;
            }
            final int colon = entry.lastIndexOf(':');
            // A colon counts as a port separator only after the closing bracket: in "[::1]:22" the
            // last colon (5) follows "]" (4), while in "[::1]" the last colon stands inside the
            // brackets.
            final boolean hasPort = colon > entry.lastIndexOf(']');
            final String host = hasPort ? entry.substring(0, colon) : entry;
            hostArray.add(host.replaceAll("^\\[|\\]$", ""));
            if (hasPort) {
                portArray.add(entry.substring(colon + 1));
            }
        }
    }

    public ArrayList<String> getHostArray() {
        return hostArray;
    }

    public ArrayList<String> getPortArray() {
        return portArray;
    }
}

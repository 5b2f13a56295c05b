package unnamed;

import java.io.Serializable;

/**
 * One element of the path of an APRS packet: a digipeater or alias such as "WIDE1-1", with '*'
 * when it has been used ("TCPIP*" for packets that came in over the internet).
 */
public class DeviceFilter implements Serializable {
    public final String name;
    public final boolean used;

    public DeviceFilter(String text) {
        String t = text.trim().toUpperCase();
        used = t.endsWith("*");
        name = used ? t.substring(0, t.length() - 1) : t;
    }

    @Override
    public String toString() {
        return used ? name + "*" : name;
    }
}

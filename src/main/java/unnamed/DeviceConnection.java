/*
 * Holds one connection entry: an upper-cased host and name, a list of DeviceFilter entries, an
 * optional Terminal with its type code, and mutable enabled, label and listener fields. toString
 * renders it as host>name,filter,...:terminal.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class DeviceConnection implements Serializable {
    public final String name;
    public final String host;
    public final Terminal terminal;
    public final char typeCode;
    public ArrayList filters;
    public boolean enabled;
    public ConnectionListener listener;
    public String label;

    public DeviceConnection(String host, String name, ArrayList filters, Terminal terminal) {
        // Host and name must be non-null, because toUpperCase is called on both.
        this.host = host.toUpperCase();
        this.name = name.toUpperCase();
        // A null list is replaced by a new list holding one TCPIP* wildcard filter. A given list
        // is stored by reference.
        if (filters == null) {
            DeviceFilter wildcardFilter = new DeviceFilter("TCPIP*");
            this.filters = new ArrayList();
            this.filters.add(wildcardFilter);
        } else {
            this.filters = filters;
        }
        this.terminal = terminal;
        // Without a terminal, the type code is a space.
        if (this.terminal != null)
            this.typeCode = terminal.getTypeCode();
        else
            this.typeCode = ' ';
    }

    public Terminal getTerminal() {
        return this.terminal;
    }

    public String joinFilters() {
        StringBuilder sb = new StringBuilder();
        Iterator it = filters.iterator();
        while (it.hasNext()) {
            DeviceFilter filter = (DeviceFilter) it.next();
            // Each filter gets a leading comma, so the result begins with one, for example
            // ",TCPIP*". An empty list gives an empty string. toString relies on this comma to
            // separate the name from the filters.
            sb.append("," + filter.toString());
        }
        return sb.toString();
    }

    public String getHost() {
        return this.host;
    }

    public void setEnabled(boolean valor) {
        this.enabled = valor;
    }

    public final void setLabel(String value) {
        this.label = value;
    }

    public void setListener(ConnectionListener connectionListener) {
        this.listener = connectionListener;
    }

    @Override
    public String toString() {
        return this.host + ">" + this.name + joinFilters() + ":" + this.terminal.toString();
    }
}

package unnamed;

/** Told about an APRS packet (DeviceConnection) it was set on. */
public interface ConnectionListener {
}

package unnamed;

/** The server's answer for one uploaded element: its id and version there (null when deleted). */
public class DiffResult {
    public final long clientId;
    public final Long serverId;
    public final Integer serverVersion;

    public DiffResult(long clientId, Long serverId, Integer serverVersion) {
        this.clientId = clientId;
        this.serverId = serverId;
        this.serverVersion = serverVersion;
    }
}

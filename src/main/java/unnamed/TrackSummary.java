package unnamed;

import android.graphics.Bitmap;

import java.util.Objects;

/**
 * What the multitracking server reports of one tracker (another user sharing a position): who it
 * is (name, the base name its recorded track gets, the waypoint type of its marker), whether it is
 * sharing now, its last position and extras (a negative network state or battery level means not
 * reported), and a message. Two summaries of the same name are the same tracker.
 */
public class TrackSummary {
    public String name;
    public String baseName;
    public int typeId;
    public boolean active;
    public double latitude;
    public double longitude;
    public double altitude;
    public long time;
    public float speed;
    public double distance;
    public double ascent;
    public int networkState = -1;
    public int batteryLevel = -1;
    public String message;
    /** The marker picture, set once it is loaded. */
    public Bitmap icon;

    public TrackSummary(String name) {
        this.name = name;
        this.baseName = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackSummary && Objects.equals(name, ((TrackSummary) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}

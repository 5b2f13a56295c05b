/*
 * Serializable pair of a timestamp and a text, both mutable.
 */
package unnamed;

import java.io.Serializable;

public class TimestampedText implements Serializable {
    public long timestamp;
    public String text;

    public TimestampedText(long timestamp, String text) {
        this.timestamp = timestamp;
        this.text = text;
    }
}

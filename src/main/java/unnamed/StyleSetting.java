package unnamed;

/**
 * A component of FormatSettings; FormatSettings only holds it.
 */
public interface StyleSetting {
}

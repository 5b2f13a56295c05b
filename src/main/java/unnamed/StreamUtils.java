package unnamed;

public abstract class StreamUtils {
}

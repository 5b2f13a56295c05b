package unnamed;

public class HttpMapSource {
}

package unnamed;

public class MapsforgeSource {
}

package unnamed;

public class MapDataReader {
}

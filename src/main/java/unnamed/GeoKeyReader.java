package unnamed;

public class GeoKeyReader {
}

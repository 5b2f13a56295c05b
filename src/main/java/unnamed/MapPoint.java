package unnamed;

public class MapPoint {
}

package unnamed;

public class MapTile {
}

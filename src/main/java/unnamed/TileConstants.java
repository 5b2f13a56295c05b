package unnamed;

public class TileConstants {
}

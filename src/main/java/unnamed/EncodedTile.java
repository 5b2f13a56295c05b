package unnamed;

public class EncodedTile {
}

package unnamed;

public class TileDecoder {
}

package unnamed;

public class TileDecoderImpl {
}

package unnamed;

public class VtmTileDecoder {
}

package unnamed;

public interface TileEncoder {
}

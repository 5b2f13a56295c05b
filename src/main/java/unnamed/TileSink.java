package unnamed;

public interface TileSink {
}

package unnamed;

public class MbTilesSource {
}

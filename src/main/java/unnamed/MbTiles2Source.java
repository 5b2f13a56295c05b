package unnamed;

public class MbTiles2Source {
}

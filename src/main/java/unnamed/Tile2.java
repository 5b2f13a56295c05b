package unnamed;

public class Tile2 {

    public static class a {
    }
}

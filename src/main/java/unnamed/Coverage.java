package unnamed;

public class Coverage {

    public static class Tile {
    }
}

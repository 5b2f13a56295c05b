package unnamed;

public class OpenMapTiles {

    public static class Builder {
    }
}

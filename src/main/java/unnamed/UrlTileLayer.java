package unnamed;

public abstract class UrlTileLayer {

    public static class Builder {
    }
}

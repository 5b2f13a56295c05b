package unnamed;

public class HttpEngine {

    public static class Factory {
    }
}

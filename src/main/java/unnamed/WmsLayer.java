package unnamed;

public class WmsLayer {

    public static class InfoCallback {
    }
}

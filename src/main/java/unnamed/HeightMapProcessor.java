package unnamed;

public class HeightMapProcessor {

    public static class Callback {
    }
}

package unnamed;

public class LinkedNodes {

    public static class NodeList {
    }
}

package unnamed;

public class PoiNode {
}

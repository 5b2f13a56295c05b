package unnamed;

public class MutablePoint {
}

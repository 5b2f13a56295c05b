package unnamed;

public class E6Point {
}

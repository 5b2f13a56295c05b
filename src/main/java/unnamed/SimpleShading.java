package unnamed;

public class SimpleShading {
}

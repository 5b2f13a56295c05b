package unnamed;

public class HiResShading {
}

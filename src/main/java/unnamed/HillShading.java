package unnamed;

public class HillShading {
}

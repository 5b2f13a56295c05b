package unnamed;

public class TileMath {
}

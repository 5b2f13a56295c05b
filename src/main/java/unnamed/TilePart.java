package unnamed;

public class TilePart {
}

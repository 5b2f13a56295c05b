package unnamed;

public class MapBackground {
}

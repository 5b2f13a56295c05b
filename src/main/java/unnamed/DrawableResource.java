package unnamed;

public class DrawableResource {
}

package unnamed;

public class GlRendererAdapter {
}

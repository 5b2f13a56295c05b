package unnamed;

public class PageAnimationTransformer {
}

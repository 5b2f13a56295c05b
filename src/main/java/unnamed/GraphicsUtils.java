package unnamed;

public class GraphicsUtils {
}

package unnamed;

public class RenderUtils {
}

package unnamed;

public class GlUtils {
}

package unnamed;

public class HillShadingSource {
}

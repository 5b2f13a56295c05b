package unnamed;

public class LabelLayer {
}

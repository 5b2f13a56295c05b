package unnamed;

public class TagWriter {
}

package unnamed;

public class TiffParser {
}

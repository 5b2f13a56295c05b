package unnamed;

public class TiffDirectory {
}

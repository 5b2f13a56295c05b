package unnamed;

public class FileByteSource {
}

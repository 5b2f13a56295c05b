package unnamed;

public class FileTileCache {
}

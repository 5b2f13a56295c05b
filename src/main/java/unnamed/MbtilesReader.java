package unnamed;

public class MbtilesReader {
}

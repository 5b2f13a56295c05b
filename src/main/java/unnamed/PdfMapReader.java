package unnamed;

public class PdfMapReader {
}

package unnamed;

public class BitmapFrameProvider {
}

package unnamed;

/** Told about an image file being decoded for the renderer. */
public interface DecodeListener {
}

package unnamed;

/** A decoded image (bitmap) of the vector map renderer. */
public interface ImageDecoder2 {
}

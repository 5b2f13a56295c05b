package unnamed;

public class TextureHolder {
}

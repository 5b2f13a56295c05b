package unnamed;

public interface Transcoder {
}

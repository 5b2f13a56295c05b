package unnamed;

/**
 * Turns a decoded resource into another kind (e.g. an SVG into a drawable).
 */
public interface Transcoder {

    Resource transcode(Resource toTranscode, DecodeOptions2 options);
}

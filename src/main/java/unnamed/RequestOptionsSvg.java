package unnamed;

/**
 * The listener given to the SVG icon requests (RequestBuilder.I0). The Glide stand-in reports
 * nothing to request listeners, so it holds no state and has no callbacks.
 */
public class RequestOptionsSvg {

    public RequestOptionsSvg() {
    }
}

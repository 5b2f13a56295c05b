package unnamed;

/** Paint/text style source of the renderer's graphics backend. */
public class HeaderParser {
}

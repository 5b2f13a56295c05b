package unnamed;

/**
 * Hints appended to the errors of the shapefile readers.
 */
public class ShapeMessages {
    public static final String LIMIT_HINT = "The limit can be raised or switched off in the reader settings.";
    public static final String SUFFIX = "Bad content lengths can be allowed in the validation options.";
}

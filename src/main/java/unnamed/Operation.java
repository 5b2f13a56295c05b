package unnamed;

/**
 * An operation on values (TriIntOperation combines three ints).
 */
public interface Operation {
}

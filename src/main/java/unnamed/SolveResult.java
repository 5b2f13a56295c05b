package unnamed;

/**
 * What a Solver returns for one tile.
 */
public class SolveResult {
}

package unnamed;

/**
 * A Function that also reports how many arguments it expects.
 */
public interface FunctionWithArity extends Function {
	/**
	 * Gets the arity of the function.
	 *
	 * @return The number of arguments.
	 */
	int getArity();
}

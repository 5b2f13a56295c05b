/*
 * Operation that reduces three int arguments to one int result.
 */
package unnamed;

public interface TriIntOperation extends Operation {

	int combine(int x, int y, int z);
}

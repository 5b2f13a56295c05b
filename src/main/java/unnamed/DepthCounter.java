package unnamed;

/**
 * A mutable int shared with lambdas: a pending count, a tree depth, a colour or a plain value,
 * by the callers' name for it. The constructor's start value fills every name.
 */
public class DepthCounter {

	public int value;
	public int count;
	public int depth;
	public int color;

	public DepthCounter() {
	}

	public DepthCounter(int start) {
		this.value = start;
		this.count = start;
		this.depth = start;
		this.color = start;
	}
}

/*
 * Something with a text label that can be given a ChangeObserver.
 */
package unnamed;

public interface LabeledObserver {
	String getLabel();
	void setObserver(ChangeObserver observer);
}

/*
 * Interface for reading an array's length and type name, finding an element's index and creating a
 * new array of a given size.
 */
package unnamed;

public interface ArrayAccessor {
    int getLength();

    String getTypeName();

    int indexOfElement(Object arg);

    Object newArray(int i);
}

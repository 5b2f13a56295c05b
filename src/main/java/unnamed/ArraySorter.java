package unnamed;

public class ArraySorter {
}

package unnamed;

public class StringSetList {
}

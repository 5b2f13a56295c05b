package unnamed;

public class TreeListAdapter {
}

package unnamed;

public class MapListFragment {
}

package unnamed;

public class WmsMapsFragment {
}

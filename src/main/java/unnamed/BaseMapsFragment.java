package unnamed;

public class BaseMapsFragment {
}
